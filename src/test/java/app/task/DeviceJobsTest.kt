/*
 * Drives the plugin's device-level methods through PluginCalls: `app.ok` returns a method's
 * result, and `app.call` returns the failure whose message is compared. Robolectric shadows supply
 * the accounts, the SIM country, started activities and media info. Helpers put contacts, groups
 * and ringtone rows in through the plugin or straight through the content resolver. Each test then
 * checks the plugin's answers against provider rows or against the intents that were started.
 */
package app.task

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.AUTHORITY_URI
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import android.provider.Settings
import android.telephony.TelephonyManager
import app.PluginCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Accounts, groups, blocked numbers, ringtones and settings screens, sent through the plugin. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test starts with a
     * fresh plugin, context and provider state.
     */
    private val app = PluginCalls()
    private val ctx = app.context
    private val resolver = ctx.contentResolver
    /**
     * These are in the same name/type map shape the plugin returns for accounts, so they compare
     * equal to results directly.
     */
    private val ana = acct("ana", "t.a")
    private val bob = acct("bob", "t.b")
    /**
     * Inserted ringtone rows get ids 1, 2, 3 in insertion order, which is why the expected URIs
     * are written as "$media/n".
     */
    private val media = "content://media/internal/audio/media"

    private fun acct(name: String, type: String) = mapOf("type" to type, "name" to name)
    /**
     * Sets the default account through the contacts provider's call method, with the Account under
     * "key_default_account"; an account map without a name or type throws at `!!`.
     */
    private fun setDefault(a: Map<String, String>) = resolver.call(AUTHORITY_URI, "setDefaultAccount", null,
        Bundle().apply { putParcelable("key_default_account", Account(a["name"]!!, a["type"]!!)) })
    /**
     * Returns only the id string from the createGroup result; a null account leaves the choice of
     * account to the plugin's fallback.
     */
    private fun group(name: String, account: Map<String, String>? = null) =
        (app.ok("createGroup", mapOf("name" to name, "account" to account)) as Map<*, *>)["id"] as String
    private fun contact(account: Map<String, String>) = app.ok("createContact",
        mapOf("contact" to mapOf("name" to mapOf("first" to "A")), "account" to account)) as String
    private fun titles(args: Map<String, Any?> = emptyMap()) =
        (app.ok("queryGroups", args) as List<*>).map { (it as Map<*, *>)["title"] }
    /**
     * Counts membership rows in the provider itself, as group_membership data rows whose data1 is
     * the group id, so the check does not go through the plugin's own queries.
     */
    private fun members(groupId: String) = resolver.query(Data.CONTENT_URI, null, "mimetype = ? AND data1 = ?",
        arrayOf("vnd.android.cursor.item/group_membership", groupId), null)!!.use { it.count }
    /**
     * The type becomes the flag column, e.g. "notification" sets is_notification = 1, so the row
     * matches only that type's query.
     */
    private fun ringtone(title: String, type: String) =
        resolver.insert(Uri.parse(media), ContentValues().apply { put("title", title); put("mime_type", "audio/ogg"); put("is_$type", 1) })
    /**
     * Each call takes the next intent started on the application context, so calls must follow the
     * order of the starts.
     */
    private fun started() = shadowOf(ctx).nextStartedActivity

    @Test
    fun getAccounts() {
        shadowOf(AccountManager.get(ctx)).addAccount(Account("ana", "t.a"))
        // Only the account added to the shadow account manager is listed, as a name/type map.
        assertEquals(listOf(ana), app.ok("getAccounts"))
    }

    @Test
    fun getDefaultAccount() {
        // No default account has been set yet, so the plugin returns null instead of failing.
        assertNull(app.ok("getDefaultAccount"))
        setDefault(ana)
        assertEquals(ana, app.ok("getDefaultAccount"))
    }

    @Test
    fun showDefaultAccountPicker() {
        assertNull(app.ok("showDefaultAccountPicker"))
        assertEquals("android.provider.action.SET_DEFAULT_ACCOUNT", started().action)
    }

    @Test
    fun settingsScreensStartAsNewTasks() {
        assertNull(app.ok("openDefaultAppsSettings"))
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started().action)
        assertNull(app.ok("openAppSettings"))
        // The details screen targets this app through a "package:" data URI.
        val details = started()
        assertEquals("package:${ctx.packageName}", details.dataString)
        // The flag is checked by masking, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, details.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun groupLifecycle() {
        setDefault(ana)
        val c = contact(ana)
        // No account is passed, so the group takes the default account ana; a new group reports
        // contactCount 0.
        val created = app.ok("createGroup", mapOf("name" to "Friends")) as Map<*, *>
        val id = created["id"] as String
        assertEquals(mapOf("id" to id, "title" to "Friends", "account" to ana, "contactCount" to 0), created)
        assertNull(app.ok("addContactsToGroup", mapOf("groupId" to id, "contactIds" to listOf(c))))
        // The count of 1 is reported because withContactCount is true.
        assertEquals(1, (app.ok("getGroup", mapOf("groupId" to id, "withContactCount" to true)) as Map<*, *>)["contactCount"])
        assertEquals(listOf(id), (app.ok("queryGroupsForContact", mapOf("contactId" to c)) as List<*>).map { (it as Map<*, *>)["id"] })
        assertNull(app.ok("updateGroup", mapOf("groupId" to id, "name" to "Best")))
        assertEquals("Best", (app.ok("getGroup", mapOf("groupId" to id)) as Map<*, *>)["title"])
        // Removal is checked through the provider rows by `members`, not through the plugin.
        assertNull(app.ok("removeContactsFromGroup", mapOf("groupId" to id, "contactIds" to listOf(c))))
        assertEquals(0, members(id))
        assertNull(app.ok("deleteGroup", mapOf("groupId" to id)))
        // Once the group is deleted, getGroup returns null rather than an error.
        assertNull(app.ok("getGroup", mapOf("groupId" to id)))
        // A non-numeric id fails on its format; a numeric id that no longer exists fails as not
        // found for both delete and update.
        assertEquals("Invalid group ID format", app.call("deleteGroup", mapOf("groupId" to "x")).message)
        assertEquals("Group not found or could not be deleted", app.call("deleteGroup", mapOf("groupId" to id)).message)
        assertEquals("Group not found or could not be updated", app.call("updateGroup", mapOf("groupId" to id, "name" to "N")).message)
    }

    @Test
    fun createGroupAccountFallsBackToDefaultThenNone() {
        // An explicitly given account is used as is.
        assertEquals(ana, (app.ok("createGroup", mapOf("name" to "G", "account" to ana)) as Map<*, *>)["account"])
        // Without an account and with no default set, the group has no account.
        assertNull((app.ok("createGroup", mapOf("name" to "G")) as Map<*, *>)["account"])
        setDefault(bob)
        // An account with an empty name is ignored, so the default bob is used in its place.
        assertEquals(bob, (app.ok("createGroup", mapOf("name" to "G", "account" to acct("", "t.a"))) as Map<*, *>)["account"])
        assertEquals(bob, (app.ok("createGroup", mapOf("name" to "G")) as Map<*, *>)["account"])
    }

    @Test
    fun queryGroupsFiltersAccountsAndHidesSystemGroups() {
        // Plugin groups get ids 1 to 4 in creation order, so A is "1"; the three flagged rows
        // inserted next start at 5, so "5" is the auto_add row.
        group("A", ana); group("B", bob); group("C", acct("cy", "t.c")); group("None")
        listOf("auto_add", "favorites", "deleted").forEach {
            resolver.insert(Groups.CONTENT_URI, ContentValues().apply {
                put("title", it); put("group_visible", 1); put(it, 1); put("account_type", "t.a"); put("account_name", "ana")
            })
        }
        // A row without group_visible is also left out of plugin results.
        resolver.insert(Groups.CONTENT_URI, ContentValues().apply { put("title", "hidden") })
        // Only the four plugin groups come back, in creation order; the auto_add, favorites,
        // deleted and invisible rows are all hidden.
        assertEquals(listOf("A", "B", "C", "None"), titles())
        assertEquals(listOf("A", "C"), titles(mapOf("accounts" to listOf(ana, acct("cy", "t.c")))))
        // A filter account must match on both name and type: bob/t.a matches no group, so only
        // bob's B remains.
        assertEquals(listOf("B"), titles(mapOf("accounts" to listOf(bob, acct("bob", "t.a")))))
        // Accounts without name or type are dropped, leaving no filter.
        assertEquals(4, titles(mapOf("accounts" to listOf(acct("", "t.a"), "x"))).size)
        val c = contact(ana)
        app.ok("addContactsToGroup", mapOf("groupId" to "1", "contactIds" to listOf(c)))
        // The contact also joins the hidden auto_add group 5, yet queryGroupsForContact lists only
        // A, because hidden groups are left out here as well.
        app.ok("addContactsToGroup", mapOf("groupId" to "5", "contactIds" to listOf(c)))
        assertEquals(listOf("A"), (app.ok("queryGroupsForContact", mapOf("contactId" to c)) as List<*>).map { (it as Map<*, *>)["title"] })
        val counts = { with: Boolean -> (app.ok("queryGroups", mapOf("withContactCount" to with)) as List<*>).map { (it as Map<*, *>)["contactCount"] } }
        // Only A counts the contact; the membership in hidden group 5 is not counted in any listed
        // group.
        assertEquals(listOf(1, 0, 0, 0), counts(true))
        // Without withContactCount, the contactCount entry reads as null for every group.
        assertEquals(listOf(null, null, null, null), counts(false))
    }

    @Test
    fun addContactsToGroupOnlyOnTheGroupsAccount() {
        val g = group("G", ana)
        val onAna = contact(ana)
        val onBob = contact(bob)
        // An unknown group fails once it has contacts to add.
        assertEquals("Failed to handle addContactsToGroup: Group not found: 99",
            app.call("addContactsToGroup", mapOf("groupId" to "99", "contactIds" to listOf(onAna))).message)
        // With an empty contact list the same unknown id returns null, so no group lookup fails
        // when there is nothing to add.
        assertNull(app.ok("addContactsToGroup", mapOf("groupId" to "99", "contactIds" to emptyList<String>())))
        // onBob has raw contacts only on bob's account, so the call fails and names the group's
        // account as type/name, here t.a/ana.
        assertEquals("Failed to handle addContactsToGroup: No raw contacts found for contact: $onBob matching group account: t.a/ana",
            app.call("addContactsToGroup", mapOf("groupId" to g, "contactIds" to listOf(onAna, onBob))).message)
        // No membership row from the failed call remains, not even onAna's.
        assertEquals(0, members(g))
        val noAccount = group("N")
        // A group without an account rejects additions outright.
        assertEquals("Failed to handle addContactsToGroup: Group has no account: $noAccount",
            app.call("addContactsToGroup", mapOf("groupId" to noAccount, "contactIds" to listOf(onAna))).message)
        // 250 rows go in two batches (200 and 50).
        val many = List(250) { contact(ana) }
        assertNull(app.ok("addContactsToGroup", mapOf("groupId" to g, "contactIds" to many)))
        // All 250 contacts end up in the group across both batches.
        assertEquals(250, members(g))
    }

    @Test
    fun blockedNumbers() {
        assertEquals(true, app.ok("canBlockNumbers"))
        assertNull(app.ok("blockNumbers", mapOf("numbers" to listOf("650-253-0000"))))
        // The number is stored in the form it was given, and the result also carries the label
        // "mobile".
        assertEquals(listOf(mapOf("number" to "650-253-0000", "label" to "mobile")), app.ok("getBlockedNumbers"))
        assertEquals(true, app.ok("isBlocked", mapOf("number" to "650-253-0000")))
        // Unblocking "123", which was never blocked, does not make the call fail.
        assertNull(app.ok("unblockNumbers", mapOf("numbers" to listOf("650-253-0000", "123"))))
        assertEquals(false, app.ok("isBlocked", mapOf("number" to "650-253-0000")))
        assertEquals(emptyList<Any>(), app.ok("getBlockedNumbers"))
    }

    @Test
    fun blockNumbersAddsE164WithSimCountry() {
        // With SIM country "us", 650-253-0000 is also stored in E.164 form as +16502530000, and
        // lookups by that form match it.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        app.ok("blockNumbers", mapOf("numbers" to listOf("650-253-0000")))
        assertEquals("+16502530000", ((app.ok("getBlockedNumbers") as List<*>)[0] as Map<*, *>)["normalizedNumber"])
        assertEquals(true, app.ok("isBlocked", mapOf("number" to "+16502530000")))
    }

    @Test
    fun ringtonesByTypeWithMetadata() {
        ringtone("Bells", "ringtone"); ringtone("Chime", "notification"); ringtone("Wake", "alarm")
        assertEquals(listOf(mapOf("uri" to "$media/2", "title" to "Chime", "mimeType" to "audio/ogg")),
            app.ok("getRingtones", mapOf("type" to "Notification", "withMetadata" to true)))
        // Without withMetadata, each entry holds only its uri.
        assertEquals(listOf(mapOf("uri" to "$media/3")), app.ok("getRingtones", mapOf("type" to "alarm")))
        // An unknown type returns all three rows, the same as giving no type.
        assertEquals(3, (app.ok("getRingtones", mapOf("type" to "other")) as List<*>).size)
        assertEquals(3, (app.ok("getRingtones") as List<*>).size)
    }

    @Test
    fun defaultRingtoneUriByType() {
        val uri = { type: String -> app.ok("getDefaultRingtoneUri", mapOf("type" to type)) }
        // The type is matched without regard to case; an unknown type falls back to the TYPE_ALL
        // default URI.
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI.toString(), uri("RINGTONE"))
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), uri("notification"))
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), uri("alarm"))
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL)?.toString(), uri("other"))
    }

    @Test
    fun ringtoneInfoAndSetDefault() {
        // Every media source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ringtone("Bells", "ringtone")
        // When withMetadata is not given, the title and mime type are included.
        assertEquals(mapOf("uri" to "$media/1", "title" to "Bells", "mimeType" to "audio/ogg"),
            app.ok("getRingtoneInfo", mapOf("ringtoneUri" to "$media/1")))
        assertEquals(mapOf("uri" to "$media/1"), app.ok("getRingtoneInfo", mapOf("ringtoneUri" to "$media/1", "withMetadata" to false)))
        assertNull(app.ok("setDefaultRingtone", mapOf("type" to "Ringtone", "ringtoneUri" to "$media/1")))
        // The setting is read back through RingtoneManager, not through the plugin.
        assertEquals(Uri.parse("$media/1"), RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE))
        // No ringtoneUri sets the default to silent.
        app.ok("setDefaultRingtone", mapOf("type" to "ringtone"))
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE))
    }
}
