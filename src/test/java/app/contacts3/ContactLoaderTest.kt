/*
 * Round-trips contacts through Robolectric's contacts provider. Contacts are written with
 * ContactOpsBuilder insert operations, applied through ContactMapper.applyBatch, and read back
 * with ContactLoader for a chosen set of property names. The tests cover reading every field kind,
 * writing back only the rows that changed, filtering by name, phone, email and account with an
 * optional limit, where the thumbnail comes from, and choosing the primary raw contact through the
 * default account. setUp registers the provider before each test.
 */
package app.contacts3

import accounts.AccountInfo
import android.accounts.Account
import android.content.ContentResolver
import android.content.ContentValues
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import app.mapper.ContactMapper
import callbacks.IdGenerator
import contact.sync.Contact
import fields.Email
import fields.Event
import fields.ImAccount
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.PostalAddress
import fields.Relation
import fields.StructuredName
import fields.Website
import labels.TypeLabel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import providers.ContactsProvider

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ContactLoaderTest {
    private lateinit var resolver: ContentResolver
    /**
     * Account the contacts are inserted under; the loaded contact must report its key.
     */
    private val work = AccountInfo("com.example", "work")
    /**
     * The property names used to load and sync every field kind in the first test.
     */
    private val all = setOf(
        "name", "phone", "email", "address", "organization", "website", "socialMedia", "event", "relation", "note",
        "favorite", "identifiers"
    )

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        resolver = RuntimeEnvironment.getApplication().contentResolver
    }

    /** Inserts the contact as one raw contact; gives its contact id and raw contact id. */
    private fun insert(contact: Contact, account: AccountInfo?): Pair<String, Long> {
        // The first result belongs to the raw contact insert, because buildInsertOps places that
        // operation first.
        val uri = ContactMapper.applyBatch(resolver, ContactOpsBuilder.buildInsertOps(contact, account, 0, 0, null))[0].uri!!
        // The aggregated contact id is assigned by the provider, so it is read back from the raw
        // contact row.
        val cid = resolver.query(uri, arrayOf(ContactsContract.RawContacts.CONTACT_ID), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        return cid to uri.lastPathSegment!!.toLong()
    }

    /**
     * A minimal contact with the last name Doe and at most one phone and one email, so each filter
     * test can match on a single field.
     */
    private fun person(first: String, phone: String? = null, email: String? = null) = Contact(
        name = StructuredName(first = first, last = "Doe"),
        phones = listOfNotNull(phone?.let { PhoneData(it) }),
        emails = listOfNotNull(email?.let { Email(it, null, TypeLabel("home"), null) }),
    )

    @Test
    fun everyFieldIsReadBackAndAnUpdateWritesOnlyTheChanges() {
        val custom = TypeLabel("custom", "Boat")
        val (id, rawId) = insert(
            Contact(
                name = StructuredName("Ann", "M", "Lee", "Dr", "Jr", "an", "em", "li", "Annie"),
                phones = listOf(PhoneData("555 1234", "+15551234", true, custom)),
                emails = listOf(Email("a@x.org", null, TypeLabel("work"), null)),
                addresses = listOf(PostalAddress("1 Main", TypeLabel("home"), "Main", "Town", "ST", "1", "US", "PO", "Hood", null)),
                organizations = listOf(Organization("Co", "Boss", "R&D", "ko", "runs", "CO", "B2", null)),
                websites = listOf(Website("https://a.org", TypeLabel("blog"), null)),
                socialMedias = listOf(ImAccount("ann", custom, null)),
                events = listOf(Event(null, 2, 29, TypeLabel("birthday"), null), Event(1990, 12, 1, custom, null)),
                relations = listOf(Relation("Bo", TypeLabel("spouse"), null)),
                notes = listOf(Note("hello", null)),
            ), work
        )
        // False looks the contact up by its contact id; the lookup-key call further down passes
        // true instead.
        val loaded = ContactLoader.loadContact(resolver, id, all, null, null, false)!!
        assertEquals("Ann Lee", loaded.displayName)
        // Metadata is stripped before comparing, because the loader fills it with the ids of the
        // source rows.
        assertEquals(StructuredName("Ann", "M", "Lee", "Dr", "Jr", "an", "em", "li", "Annie"), loaded.name!!.copy(metadata = null))
        // Field metadata carries the id of the raw contact the row came from.
        assertEquals("$rawId", loaded.name!!.metadata!!.rawContactId)
        assertEquals(PhoneData("555 1234", "+15551234", true, custom), loaded.phones.single().copy(metadata = null))
        assertEquals(listOf("a@x.org"), loaded.emails.map { it.address })
        assertEquals(listOf("Town"), loaded.addresses.map { it.city })
        assertEquals(listOf("R&D"), loaded.organizations.map { it.departmentName })
        assertEquals(listOf(TypeLabel("blog")), loaded.websites.map { it.type })
        assertEquals(listOf(custom), loaded.socialMedias.map { it.type })
        // The birthday stored without a year comes back with a null year; the day values come back
        // unchanged.
        assertEquals(listOf(null to 29, 1990 to 1), loaded.events.map { it.year to it.day })
        assertEquals(listOf("Bo"), loaded.relations.map { it.name })
        assertEquals(listOf("hello"), loaded.notes.map { it.note })
        assertEquals(false, loaded.androidData!!.isFavorite)
        // The accounts list holds the key of the account the raw contact was inserted under.
        assertEquals(listOf(work.key()), loaded.metadata!!.accounts)
        val ids = loaded.androidData!!.identifiers!!
        // Loading by the lookup key with the flag set to true must find the same contact id.
        assertEquals(id, ContactLoader.loadContact(resolver, ids.lookupKey!!, setOf("name"), null, null, true)!!.id)

        // The client's copy goes through JSON; one phone changes, one note is added.
        val edited = ContactMapper.toContact(loaded.toMap()).let {
            // Only one field value changes and one note is appended, so the sync must detect a
            // small, exact difference.
            it.copy(phones = listOf(it.phones[0].copy(number = "555 9999")), notes = it.notes + Note("new", null))
        }
        // The sync compares loaded with edited across all properties and writes into rawId.
        ContactMapper.applyBatch(resolver, ContactOpsBuilder.buildSyncOps(resolver, loaded, edited, all, rawId))
        // listOf(rawId) limits the reload to the raw contact that was just written.
        val reloaded = ContactLoader.loadContact(resolver, id, all, null, listOf(rawId), false)!!
        assertEquals(listOf("555 9999"), reloaded.phones.map { it.number })
        assertEquals(listOf("hello", "new"), reloaded.notes.map { it.note })
        // Unchanged rows are left as they were, data ids included.
        assertEquals(loaded.addresses, reloaded.addresses)
        assertEquals(loaded.notes[0], reloaded.notes[0])
    }

    @Test
    fun contactsAreFilteredByNamePhoneEmailAndAccountThenLimited() {
        // Alice and Carol are inserted under work, Bob under a different account of the same type.
        insert(person("Carol", email = "carol@y.org"), work)
        insert(person("Alice", phone = "555-1234", email = "al@x.org"), work)
        insert(person("Bob", phone = "777"), AccountInfo("com.example", "home"))
        fun names(filter: Map<String, String>?, account: AccountInfo? = null, limit: Int? = null) =
            ContactLoader.loadContacts(resolver, setOf("name"), filter, account, limit).map { it.name!!.first }
        // With no filter the contacts come back in name order, not the order they were inserted.
        assertEquals(listOf("Alice", "Bob", "Carol"), names(null))
        // Name matching ignores case, so ALI finds Alice.
        assertEquals(listOf("Alice"), names(mapOf("name" to "ALI")))
        // Phone matching works on a substring, so 77 finds Bob's 777.
        assertEquals(listOf("Bob"), names(mapOf("phone" to "77")))
        assertEquals(listOf("Carol"), names(mapOf("email" to "carol")))
        // Every filter key must match: Alice has an x.org email but her name is not bob, so no one
        // is returned.
        assertEquals(listOf<String>(), names(mapOf("name" to "bob", "email" to "x.org")))
        assertEquals(listOf("Alice", "Carol"), names(null, work))
        // The limit is applied after ordering and keeps the first two names.
        assertEquals(listOf("Alice", "Bob"), names(null, limit = 2))
        // An unknown id gives null rather than an exception.
        assertNull(ContactLoader.loadContact(resolver, "999", setOf("name"), null, null, false))
    }

    @Test
    fun thumbnailComesFromTheContactRowOrTheDataRow() {
        val (id, rawId) = insert(person("Pat"), null)
        // A photo data row is added directly, since person sets no photo.
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
            put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            put(CommonDataKinds.Photo.PHOTO, byteArrayOf(7, 8, 9))
        })
        // Requesting only photoThumbnail reads the thumbnail from the contact row without loading
        // data rows, so name stays null.
        val rowOnly = ContactLoader.loadContact(resolver, id, setOf("photoThumbnail"), null, null, false)!!
        assertArrayEquals(byteArrayOf(7, 8, 9), rowOnly.photo!!.thumbnail)
        assertNull(rowOnly.name)
        // Adding name means data rows are read, and the thumbnail then comes from the photo data
        // row.
        val withData = ContactLoader.loadContact(resolver, id, setOf("name", "photoThumbnail"), null, null, false)!!
        assertArrayEquals(byteArrayOf(7, 8, 9), withData.photo!!.thumbnail)
        assertEquals("Pat", withData.name!!.first)
    }

    @Test
    fun withoutRawContactsThePrimaryIsTheDefaultAccountsRawContact() {
        val (id, rawId) = insert(person("Dee"), work)
        // Sets work as the default account through the provider's call method.
        resolver.call(ContactsContract.AUTHORITY_URI, "setDefaultAccount", null, Bundle().apply {
            putParcelable("key_default_account", Account(work.name, work.type))
        })
        // The contact is empty and no raw contact ids are given, so no field can pick a winner;
        // the last argument supplies the default-account lookup, which must return the raw contact
        // stored under work.
        assertEquals(rawId, ContactAccounts.findPrimaryRawContactId(resolver, Contact(), id, emptyList(), IdGenerator(2, resolver)))
    }
}
