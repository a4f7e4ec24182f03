/*
 * Drives each contact job through PluginCalls and reads the results back through getContact,
 * getAllContacts or the mapper's Contact model. The tests expect raw contact and contact ids to
 * start at "1" in each test, and several assertions rely on that. strip drops the metadata the
 * provider adds to each field, so written maps and read maps can be compared. The edit helpers
 * read a contact, change it as a user would, write it back and check that exactly those changes
 * landed.
 */
package app.contacts

import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import app.PluginCalls
import app.mapper.ContactMapper
import contact.sync.Contact
import fields.Email
import fields.Note
import labels.TypeLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contact jobs as the app side sends them through the start, on the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class ContactJobsTest {
    private val app = PluginCalls()
    private val work = mapOf("name" to "ana@example.org", "type" to "com.example")
    /**
     * All sixteen property names, so a read returns every field the create wrote.
     */
    private val every = listOf(
        "name", "phone", "email", "address", "organization", "website", "socialMedia", "event", "relation", "note",
        "photoThumbnail", "photoFullRes", "favorite", "ringtone", "sendToVoicemail", "identifiers"
    )

    /**
     * Every person gets the last name "Doe", so display names read back as, for example, "Cy Doe";
     * without a phone, the phones list is empty.
     */
    private fun person(first: String, phone: String? = null) =
        mapOf("name" to mapOf("first" to first, "last" to "Doe"), "phones" to listOfNotNull(phone?.let { mapOf("number" to it) }))

    private fun create(contact: Map<String, Any?>, account: Map<String, String>? = null) =
        app.ok("createContact", mapOf("contact" to contact, "account" to account)) as String

    /**
     * extra is added last, so its keys win over id and properties.
     */
    private fun get(id: String, properties: List<String>, extra: Map<String, Any?> = emptyMap()): Map<*, *> =
        app.ok("getContact", mapOf("id" to id, "properties" to properties) + extra) as Map<*, *>

    private fun read(id: String, properties: List<String>) = ContactMapper.toContact(get(id, properties))

    private fun all(arguments: Map<String, Any?>) = (app.ok("getAllContacts", arguments) as List<*>).map { it as Map<*, *> }

    /** The map without the metadata the provider adds. */
    private fun strip(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.filterKeys { it != "metadata" }.mapValues { strip(it.value) }
        is List<*> -> v.map(::strip)
        else -> v
    }

    @Test
    fun createContactStoresEveryFieldKindFlagsAndPhotoAndGetContactGivesThemBack() {
        // Covers every field kind, including a custom phone label "Boat", one event without a year
        // and one with a year, and an organization with every part set.
        val contact = mapOf(
            "name" to mapOf("first" to "Ada", "middle" to "K", "last" to "Lovelace", "prefix" to "Lady", "suffix" to "II",
                "phoneticFirst" to "a", "phoneticMiddle" to "k", "phoneticLast" to "l", "nickname" to "Countess"),
            "phones" to listOf(mapOf("number" to "555 0001", "normalizedNumber" to "+15550001", "isPrimary" to true, "label" to "Boat")),
            "emails" to listOf(mapOf("address" to "ada@x.org", "label" to "work", "isPrimary" to false)),
            "addresses" to listOf(mapOf("label" to "home", "formatted" to "12 Sq", "street" to "Sq", "city" to "London",
                "state" to "LDN", "postalCode" to "SW1", "country" to "UK", "poBox" to "PO 1", "neighborhood" to "Mayfair")),
            "organizations" to listOf(mapOf("name" to "AE", "jobTitle" to "Coder", "departmentName" to "R&D",
                "phoneticName" to "ay-ee", "jobDescription" to "codes", "symbol" to "AE", "officeLocation" to "B2")),
            "websites" to listOf(mapOf("url" to "https://ada.org", "label" to "blog")),
            "socialMedias" to listOf(mapOf("username" to "ada", "label" to "jabber")),
            "events" to listOf(mapOf("month" to 7, "day" to 8, "label" to "anniversary"),
                mapOf("month" to 12, "day" to 10, "label" to "birthday", "year" to 1815)),
            "relations" to listOf(mapOf("name" to "Byron", "label" to "father")),
            "notes" to listOf(mapOf("note" to "First programmer")),
        )
        val flags = mapOf("isFavorite" to true, "customRingtone" to "content://media/internal/audio/media/1", "sendToVoicemail" to true)
        // The photo goes in as a base64 string and must come back as the same string.
        val id = create(contact + mapOf("photo" to mapOf("fullSize" to "AQIDBAU="), "androidData" to flags), work)
        val reply = get(id, every + "debugData")
        // Each field is compared with its metadata stripped on both sides, because the reply adds
        // metadata to every field.
        contact.forEach { (key, value) -> assertEquals(key, strip(value), strip(reply[key])) }
        assertEquals("AQIDBAU=", (reply["photo"] as Map<*, *>)["fullSize"])
        val android = reply["androidData"] as Map<*, *>
        // The reply's androidData holds more than the flags, such as identifiers and debugData, so
        // only the flag keys are compared.
        assertEquals(flags, android.filterKeys { it in flags })
        val ids = android["identifiers"] as Map<*, *>
        // The first raw contact gets id "1" and carries the account the contact was created in.
        assertEquals(listOf(mapOf("rawContactId" to "1", "account" to work)), ids["rawContacts"])
        assertTrue(CommonDataKinds.Note.CONTENT_ITEM_TYPE in (android["debugData"] as Map<*, *>))
        // The reply lists the requested properties sorted, with debugData among them.
        assertEquals(mapOf("properties" to (every + "debugData").sorted(), "accounts" to listOf("com.example/ana@example.org")), reply["metadata"])
    }

    @Test
    fun getAllContactsLoadsOnlyTheAskedPropertiesNarrowedByFilterAccountAndLimit() {
        // Created in the order Cy, Al, Bo; Al is the only one outside the work account, and Bo is
        // the only one without a phone.
        create(person("Cy", "777"), work)
        create(person("Al", "555-1234"))
        create(person("Bo") + mapOf("emails" to listOf(mapOf("address" to "bo@y.org"))), work)
        val phones = all(mapOf("properties" to listOf("phone"))).map(ContactMapper::toContact)
        // Results come sorted by display name, not by creation order, and the display name is read
        // even though name was not asked for.
        assertEquals(listOf("Al Doe", "Bo Doe", "Cy Doe"), phones.map { it.displayName })
        assertEquals(listOf(null, null, null), phones.map { it.name })
        // Bo has no phone, so his list is empty rather than missing.
        assertEquals(listOf(listOf("555-1234"), listOf(), listOf("777")), phones.map { c -> c.phones.map { it.number } })
        assertEquals(listOf(null, null, null), phones.map { it.androidData?.isFavorite })
        // Each contact's metadata records just the property that was asked for.
        assertEquals(listOf(setOf("phone")), phones.map { it.metadata!!.properties }.distinct())
        fun firsts(arguments: Map<String, Any?>) = all(mapOf("properties" to listOf("name")) + arguments).map { (it["name"] as Map<*, *>)["first"] }
        assertEquals(listOf("Bo", "Cy"), firsts(mapOf("account" to work)))
        // The phone filter matches part of a number: "77" is in "777" but not in "555-1234".
        assertEquals(listOf("Cy"), firsts(mapOf("filter" to mapOf("phone" to "77"))))
        // Only Bo has an email in "y.org" and a name containing "b".
        assertEquals(listOf("Bo"), firsts(mapOf("filter" to mapOf("email" to "y.org", "name" to "b"))))
        // The limit applies after sorting, so the first two by name come back.
        assertEquals(listOf("Al", "Bo"), firsts(mapOf("limit" to 2)))
        // Al has no account and gives an empty list; Bo gives the work account.
        assertEquals(listOf(listOf<String>(), listOf("com.example/ana@example.org")),
            all(mapOf("properties" to listOf("favorite"), "limit" to 2)).map { (it["metadata"] as Map<*, *>)["accounts"] })
    }

    @Test
    fun getContactFindsByIdRawContactIdsAndLookupKeyAndFailsOnAnUnknownId() {
        val id = create(person("Di", "123"))
        assertEquals(listOf("123"), read(id, listOf("phone")).phones.map { it.number })
        // Ids arrive as Int from the app side.
        assertEquals(listOf<Any>(), ContactMapper.toContact(get(id, listOf("phone"), mapOf("rawContactIds" to listOf(99)))).phones)
        // Raw contact 1 is Di's own, so naming it keeps the phone; the unknown 99 above gave none.
        assertEquals(listOf("123"), ContactMapper.toContact(get(id, listOf("phone"), mapOf("rawContactIds" to listOf(1)))).phones.map { it.number })
        // The lookup key comes from the identifiers property and, with lookup set, finds the same
        // contact.
        val key = read(id, listOf("identifiers")).androidData!!.identifiers!!.lookupKey!!
        assertEquals(id, get(key, listOf("name"), mapOf("lookup" to true))["id"])
        val unknown = app.call("getContact", mapOf("id" to "999", "properties" to listOf("name")))
        // An unknown id fails with contacts_error and a message that names the id.
        assertEquals("contacts_error" to "Contact with ID 999 not found", unknown.code to unknown.message)
    }

    @Test
    fun getProfileReadsTheOwnersCardAndGetSimContactsTheSimEntries() {
        // With no profile raw contact, the reply is null rather than an empty map.
        assertNull(app.ok("getProfile"))
        val resolver = app.context.contentResolver
        // Writes the owner's card straight into the profile tables: one raw contact with a name
        // row and a phone row, each value in DATA1.
        val raw = resolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!
        listOf(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to "Me", CommonDataKinds.Phone.CONTENT_ITEM_TYPE to "555").forEach { (mime, value) ->
            resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, raw.lastPathSegment!!.toLong()); put(ContactsContract.Data.MIMETYPE, mime)
                put(ContactsContract.Data.DATA1, value)
            })
        }
        // A normal contact, to show that the profile and the contact list do not mix.
        create(person("Other", "999"))
        val profile = ContactMapper.toContact(app.ok("getProfile") as Map<*, *>)
        assertEquals("Me" to listOf("555"), profile.displayName to profile.phones.map { it.number })
        // getProfile called without properties reads these four.
        assertEquals(setOf("name", "phone", "email", "photoThumbnail"), profile.metadata!!.properties)
        assertEquals(listOf("Other Doe"), all(mapOf("properties" to listOf("name"))).map { it["displayName"] })

        // Two SIM entries; the one with an empty name is shown by its number.
        listOf("Mum" to "555 1", "" to "112").forEach { (name, number) ->
            resolver.insert(android.net.Uri.parse("content://icc/adn"), ContentValues().apply { put("name", name); put("number", number) })
        }
        val sim = (app.ok("getSimContacts") as List<*>).map { ContactMapper.toContact(it as Map<*, *>) }
        assertEquals(listOf("Mum" to "555 1", "112" to "112"), sim.map { it.displayName to it.phones.single().number })
    }

    @Test
    fun insertContactsBatchesAtTwoHundredOperationsAndGivesIdsInOrder() {
        // Three operations each: 66 contacts fill the first batch, the other 4 go in a second.
        val contacts = (1..70).map { person("P$it", "$it") }.toMutableList()
        // The last contact also gets a thumbnail and the favorite flag, which must come through in
        // the second batch.
        contacts[69] = contacts[69] + mapOf("photo" to mapOf("thumbnail" to "BgcI"), "androidData" to mapOf("isFavorite" to true))
        val ids = app.ok("insertContacts", mapOf("contacts" to contacts, "account" to work)) as List<*>
        // Ids come back in input order across both batches, numbered from "1".
        assertEquals((1..70).map { "$it" }, ids)
        val last = read("70", listOf("name", "phone", "favorite", "photoThumbnail"))
        assertEquals(listOf("P70", "70", true, "BgcI"), listOf(last.name!!.first, last.phones.single().number,
            last.androidData!!.isFavorite, android.util.Base64.encodeToString(last.photo!!.thumbnail, android.util.Base64.NO_WRAP)))
        // P67 is the first contact of the second batch.
        assertEquals("P67" to listOf("67"), read("67", listOf("name", "phone")).let { it.name!!.first to it.phones.map { p -> p.number } })
    }

    /**
     * The properties the edit tests read and update; note is left out, so the update must not
     * touch notes.
     */
    private val edited = listOf("name", "phone", "email", "address", "organization", "favorite", "photoThumbnail")

    /** The contact read with [edited], changed as a user would: a phone edited, an email added, an address removed, fields cleared. */
    private fun edit(c: Contact) = c.copy(
        name = c.name!!.copy(first = "Augusta"), phones = listOf(c.phones[0].copy(number = "555 9999"), c.phones[1]),
        emails = c.emails + Email("new@x.org", null, TypeLabel("home"), null), addresses = listOf(c.addresses[1].copy(street = " ")),
        organizations = listOf(c.organizations[0].copy(name = null, jobTitle = "Lead")), photo = null,
        androidData = c.androidData!!.copy(isFavorite = true),
    )

    /**
     * Stores Ada with two phones, one email, two addresses, an organization, a note and a photo,
     * then checks she got the expected id; her phones key replaces the one from person.
     */
    private fun stored(id: String) = create(person("Ada", "555 0001") + mapOf(
        "phones" to listOf(mapOf("number" to "555 0001"), mapOf("number" to "555 0002", "label" to "work")),
        "emails" to listOf(mapOf("address" to "ada@x.org")), "addresses" to listOf(mapOf("street" to "Sq"), mapOf("street" to "Lane", "city" to "Town")),
        "organizations" to listOf(mapOf("name" to "AE", "jobTitle" to "Coder")),
        "notes" to listOf(mapOf("note" to "keep")), "photo" to mapOf("fullSize" to "AQID"),
    )).also { assertEquals(id, it) }

    private fun assertEdited(before: Contact, id: String) {
        // Also reads note, which was outside the updated properties, to show that it is kept.
        val after = read(id, edited + "note")
        assertEquals("Augusta Doe", after.displayName)
        // Both phones keep the metadata they had before the update, the edited one included.
        assertEquals(listOf("555 9999" to before.phones[0].metadata, "555 0002" to before.phones[1].metadata),
            after.phones.map { it.number to it.metadata })
        // Compared sorted, so the order in which the two emails come back does not matter.
        assertEquals(listOf("ada@x.org", "new@x.org"), after.emails.map { it.address }.sorted())
        // The first address was removed; the second had its street set to " ", which reads back as
        // null while its city stays.
        assertEquals(listOf(null to "Town"), after.addresses.map { it.street to it.city })
        assertEquals(listOf(null to "Lead"), after.organizations.map { it.name to it.jobTitle })
        assertEquals(true, after.androidData!!.isFavorite)
        // Setting photo to null in the update clears the stored photo.
        assertNull(after.photo)
        // The note's metadata is dropped so only its text is compared.
        assertEquals(listOf(Note("keep", null)), after.notes.map { it.copy(metadata = null) })
    }

    @Test
    fun updateContactWritesExactlyTheChangesOfTheContactAsRead() {
        stored("1")
        val before = read("1", edited)
        // A successful update replies with null.
        assertEquals(null, app.ok("updateContact", mapOf("contact" to edit(before).toMap())))
        assertEdited(before, "1")
    }

    @Test
    fun updateContactsWritesTheChangesOfEachContact() {
        stored("1"); stored("2")
        val before = listOf(read("1", edited), read("2", edited))
        assertEquals(null, app.ok("updateContacts", mapOf("contacts" to before.map { edit(it).toMap() })))
        before.forEach { assertEdited(it, it.id!!) }
    }

    @Test
    fun updatesFailWithoutIdMetadataOrSameProperties() {
        val id = create(person("Ed", "1"))
        val read = get(id, listOf("name"))
        val noMetadata = "Failed to handle %s: Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating."
        fun message(method: String, vararg contacts: Map<*, *>) = app.call(method,
            if (method == "updateContact") mapOf("contact" to contacts[0]) else mapOf("contacts" to contacts.toList())).message
        // A missing id fails without the "Failed to handle" prefix that the other failures carry.
        assertEquals("Contact ID is required for update", message("updateContact", read - "id"))
        assertEquals(noMetadata.format("updateContact"), message("updateContact", read - "metadata"))
        assertEquals(noMetadata.format("updateContacts"), message("updateContacts", read, read - "metadata"))
        // Metadata with an empty property list is refused as well.
        assertEquals("Failed to handle updateContact: Contact metadata contains no properties. Contact must be fetched with at least one property before updating.",
            message("updateContact", read + mapOf("metadata" to mapOf("properties" to listOf<String>()))))
        // The single and batch forms word the unknown-id failure differently: "contact" against
        // "contact(s)".
        assertEquals("No raw contacts found for contact: 999", message("updateContact", read + mapOf("id" to "999")))
        assertEquals("No raw contacts found for contact(s): 999", message("updateContacts", read + mapOf("id" to "999")))
        // Two contacts read with different properties cannot be updated together.
        assertEquals("Failed to handle updateContacts: All contacts must have the same set of properties in metadata. All contacts must be fetched with the same properties parameter.",
            message("updateContacts", read, get(id, listOf("phone"))))
        // None of the failed calls changed the stored name.
        assertEquals("Ed", read(id, listOf("name")).name!!.first)
    }

    @Test
    fun deleteContactAndDeleteContactsRemoveOnlyTheNamedContacts() {
        val ids = (1..4).map { create(person("D$it")) }
        assertNull(app.ok("deleteContact", mapOf("id" to ids[0])))
        // An unknown id in the list does not fail the call.
        assertNull(app.ok("deleteContacts", mapOf("ids" to listOf(ids[1], ids[3], "999"))))
        // Only the third contact is left.
        assertEquals(listOf(ids[2]), all(mapOf("properties" to listOf("name"))).map { it["id"] })
    }
}
