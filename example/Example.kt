/*
 * Drives ContactsPlugin from a JSON script under Robolectric. The path comes from the "calls"
 * system property; the optional "device" object fills the fake device, then each entry of "calls"
 * goes through onMethodCall. Replies and change events are delivered through posts to the main
 * looper, so the test idles that looper until each reply arrives. Arguments pass through plain
 * first, so handlers get maps, lists and Ints rather than org.json types.
 */
import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import app.ContactsPlugin
import calls.CallRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import providers.BlockedNumberProvider
import providers.ContactsProvider
import providers.MediaProvider
import providers.SimProvider
import results.MethodResult
import stream.ErrorCallback
import java.io.File

/**
 * Plays the app side on a device under Robolectric: sets up the device from the file's "device"
 * part, starts listening for contact changes, sends each call of "calls" to the plugin and prints
 * each reply and change event.
 * Run: mvn -q test -Dtest=Example -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The steps run in a fixed order: device set-up before the plugin is built, observing before
     * the first call, and one call at a time, each waited on before the next is sent.
     */
    @Test
    fun run() {
        // A missing "calls" property fails here through !!; the file must hold one JSON object
        // with a "calls" array, while "device" may be absent.
        val file = JSONObject(File(System.getProperty("calls")!!).readText())
        val context = RuntimeEnvironment.getApplication()
        // An absent "device" becomes an empty object, so set-up still registers the providers and
        // permissions but adds no accounts, SIM entries or ringtones.
        setUpDevice(context, file.optJSONObject("device") ?: JSONObject())
        val plugin = ContactsPlugin(context)
        plugin.contactChanges.startObserving(null, object : ErrorCallback {
            override fun onError(code: String, message: String?, details: Any?) = println("change error: $code $message")
            override fun onEvent(event: Any?) = println("change event: $event")
        })
        Thread.sleep(300) // lets the first snapshot load, so the calls' changes are reported
        val calls = file.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            // Set only inside the result callback, which runs when the handler's main-looper post
            // is idled; null means no reply yet.
            var reply: String? = null
            // An unknown method replies notImplemented at once on this thread, before anything
            // reaches the executor; known methods run on the executor and reply later.
            plugin.onMethodCall(CallRequest(method, plain(call.opt("arguments"))), object : MethodResult {
                // JSONObject.wrap turns maps and collections into JSON values so the reply prints
                // as JSON text.
                override fun success(result: Any?) { reply = "ok ${JSONObject.wrap(result)}" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
                override fun notImplemented() { reply = "not implemented" }
            })
            // Each pass runs the main looper's pending posts, which is where success and fail
            // deliver; the sleep gives the executor thread time to post. The loop ends only once a
            // reply has been set.
            while (reply == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            println("$method -> $reply")
        }
        // Gives change events caused by the last calls time to be posted, then drains the main
        // looper once more so they print before observing stops.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        plugin.contactChanges.stopObserving()
    }

    /** The device state a user's phone would have: the system providers, accounts, SIM and ringtones. */
    private fun setUpDevice(context: Context, device: JSONObject) {
        // Registers the test providers under the authorities the platform URIs use, so queries for
        // contacts, blocked numbers, media and SIM contacts reach them.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(BlockedNumberProvider::class.java, "com.android.blockednumber")
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        Robolectric.setupContentProvider(SimProvider::class.java, "icc")
        // Only contacts read and write are granted; any other permission a handler checks stays
        // denied.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val accounts = device.optJSONArray("accounts") ?: JSONArray()
        for (i in 0 until accounts.length()) {
            val account = accounts.getJSONObject(i)
            // Each account needs both "name" and "type"; getString throws when either is missing.
            shadowOf(AccountManager.get(context)).addAccount(Account(account.getString("name"), account.getString("type")))
        }
        device.optJSONObject("defaultAccount")?.let {
            // Sends the account to the registered contacts provider's "setDefaultAccount" call
            // under "key_default_account".
            context.contentResolver.call(ContactsContract.AUTHORITY_URI, "setDefaultAccount", null, Bundle().apply {
                putParcelable("key_default_account", Account(it.getString("name"), it.getString("type")))
            })
        }
        // optString gives an empty string for a missing key, so the SIM country is set only when
        // one is given.
        device.optString("simCountry").takeIf { it.isNotEmpty() }?.let {
            shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso(it)
        }
        val sim = device.optJSONArray("simContacts") ?: JSONArray()
        for (i in 0 until sim.length()) {
            val entry = sim.getJSONObject(i)
            context.contentResolver.insert(android.net.Uri.parse("content://icc/adn"), ContentValues().apply {
                put("name", entry.optString("name")); put("number", entry.optString("number"))
            })
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) } // every sound file plays
        val ringtones = device.optJSONArray("ringtones") ?: JSONArray()
        for (i in 0 until ringtones.length()) {
            val ringtone = ringtones.getJSONObject(i)
            // The title is stored as both title and title_key; mimeType defaults to audio/ogg, and
            // "type" names the flag column, e.g. "alarm" sets is_alarm = 1 and no type sets
            // is_ringtone = 1.
            context.contentResolver.insert(android.net.Uri.parse("content://media/internal/audio/media"), ContentValues().apply {
                put("title", ringtone.getString("title")); put("title_key", ringtone.getString("title"))
                put("mime_type", ringtone.optString("mimeType", "audio/ogg"))
                put("is_${ringtone.optString("type", "ringtone")}", 1)
            })
        }
    }

    /** JSON values as the app side's codec delivers them: maps, lists, Int/Long, Double, Boolean, String. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        // JSONObject.NULL becomes null; earlier, a Long within Int range becomes an Int, e.g. 42L
        // gives 42 while 5000000000 stays a Long.
        JSONObject.NULL -> null
        else -> value
    }
}
