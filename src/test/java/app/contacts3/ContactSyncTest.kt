/*
 * Checks the building blocks of contact sync that need no stored contacts. These are: turning old
 * and new field lists into delete, update and insert operations; choosing the primary raw contact;
 * mapping property names to MIME types and projection columns; the JSON map round trip; phone type
 * mapping; and insert batches with back references and yield points. Operations are inspected
 * through resolveSelectionArgsBackReferences and resolveValueBackReferences, which give the
 * selection arguments and values each operation would apply.
 */
package app.contacts3

import accounts.AccountInfo
import android.content.ContentProviderResult
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import app.contacts.ContactJsonConverters
import app.mapper.ContactMapper
import contact.sync.Contact
import contact.sync.ContactMetadata
import fields.ContactSource
import fields.Email
import fields.Event
import fields.ImAccount
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.Photo
import fields.PostalAddress
import fields.Relation
import fields.StructuredName
import fields.Website
import labels.TypeLabel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import typemap.PhoneTypeMap

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ContactSyncTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Builds a mobile phone whose metadata is data id plus raw id; a null dataId stands for a row
     * that has no stored id yet.
     */
    private fun phone(number: String, dataId: String?, raw: String = "7") =
        PhoneData(number, type = TypeLabel("mobile"), metadata = dataId?.let { ContactSource(it, raw) })

    @Test
    fun syncListDeletesRemovedUpdatesChangedInsertsNewAndSkipsUnchanged() {
        // Phone 111 is unchanged, 222 becomes 2222 under data id 2, 333 is removed, 444 is new
        // with no id, and 555 carries data id 99, which old does not have.
        val old = Contact(id = "1", phones = listOf(phone("111", "1"), phone("222", "2"), phone("333", "3")))
        val new = Contact(id = "1", phones = listOf(phone("111", "1"), phone("2222", "2"), phone("444", null), phone("555", "99")))
        val ops = ContactOpsBuilder.buildSyncOps(resolver, old, new, setOf("phone"), 7)
        // Deletes come first, then updates, then inserts; 555 is inserted because data id 99
        // matches nothing in old, and 111 queues no operation.
        assertEquals(listOf("delete", "update", "insert", "insert"), ops.map {
            if (it.isDelete) "delete" else if (it.isUpdate) "update" else "insert"
        })
        // The first selection argument is the data id that the delete or update targets.
        assertEquals("3", ops[0].resolveSelectionArgsBackReferences(emptyArray(), 0)!![0])
        assertEquals("2", ops[1].resolveSelectionArgsBackReferences(emptyArray(), 0)!![0])
        assertEquals("2222", ops[1].resolveValueBackReferences(emptyArray(), 0)!!.getAsString(CommonDataKinds.Phone.NUMBER))
        val inserted = ops[2].resolveValueBackReferences(emptyArray(), 0)!!
        // Inserts attach to raw contact 7, the last argument given to buildSyncOps.
        assertEquals(7L, inserted.getAsLong(Data.RAW_CONTACT_ID))
        assertEquals("444", inserted.getAsString(CommonDataKinds.Phone.NUMBER))
        // Unrequested properties and unchanged lists queue nothing.
        assertTrue(ContactOpsBuilder.buildSyncOps(resolver, old, old, setOf("phone", "email"), 7).isEmpty())
        // Changes to phones are ignored when only email is requested.
        assertTrue(ContactOpsBuilder.buildSyncOps(resolver, old, new, setOf("email"), 7).isEmpty())
    }

    @Test
    fun primaryRawContactIsTheOneMostFieldsComeFromAndTiesGoToTheEarliest() {
        // Raw contact 12 supplies the name, one phone and one note (three fields), while 11 and 13
        // supply one field each, so 12 is chosen.
        val contact = Contact(
            name = StructuredName(first = "A", metadata = ContactSource("1", "12")),
            phones = listOf(phone("1", "2", "11"), phone("2", "3", "12")),
            notes = listOf(Note("n", ContactSource("4", "12")), Note("m", ContactSource("5", "13"))),
        )
        // Fails the test if the default account is ever read, showing it is not needed when the
        // fields pick a winner.
        val noDefault = { error("default account read") }
        assertEquals(12L, ContactAccounts.findPrimaryRawContactId(resolver, contact, "1", listOf(11, 12, 13), noDefault))
        val tie = Contact(phones = listOf(phone("1", "2", "11"), phone("2", "3", "12")))
        // Raw contacts 11 and 12 supply one phone each; 12 is listed first in the candidates, and
        // the earlier one in that list wins.
        assertEquals(12L, ContactAccounts.findPrimaryRawContactId(resolver, tie, "1", listOf(12, 11), noDefault))
    }

    @Test
    fun propertiesGiveMimeTypesAndContactColumns() {
        val props = setOf("name", "favorite", "photoThumbnail", "identifiers")
        // Only properties backed by data rows remain; favorite and identifiers are dropped from
        // the result.
        assertEquals(setOf("name", "photoThumbnail"), ContactProperties.dataProperties(props))
        // name maps to both structured name and nickname rows, and photoThumbnail maps to photo
        // rows.
        assertEquals(
            listOf(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE),
            ContactProperties.mimeTypes(props)
        )
        // The expected projection is _id, display name and last-updated time, followed by lookup,
        // starred and photo_thumb_uri.
        assertEquals(listOf("_id", "display_name", "contact_last_updated_timestamp", "lookup", "starred", "photo_thumb_uri"),
            ContactProperties.projection(props, true).toList())
        // A request is thumbnail-only when photoThumbnail is its sole property; once name is added
        // the answer is false.
        assertTrue(ContactLoader.isThumbnailOnly(setOf("photoThumbnail")))
        assertFalse(ContactLoader.isThumbnailOnly(ContactProperties.dataProperties(props)))
    }

    @Test
    fun everyFieldKindSurvivesTheJsonRoundTrip() {
        val src = ContactSource("5", "6")
        val custom = TypeLabel("custom", "Boat")
        val contact = Contact(
            id = "9", displayName = "Ann Lee",
            photo = Photo(byteArrayOf(1, 2, 3), byteArrayOf(4, 5)),
            name = StructuredName("Ann", "M", "Lee", "Dr", "Jr", "an", "em", "li", "Annie", src),
            phones = listOf(PhoneData("+1 555", "+1555", true, custom, src)),
            emails = listOf(Email("a@x.org", false, TypeLabel("work"), src)),
            addresses = listOf(PostalAddress("1 Main", TypeLabel("home"), "Main", "Town", "ST", "123", "US", "PO 1", "Hood", src)),
            organizations = listOf(Organization("Co", "Boss", "R&D", "ko", "runs", "CO", "B2", src)),
            websites = listOf(Website("https://a.org", TypeLabel("blog"), src)),
            socialMedias = listOf(ImAccount("ann", custom, null)),
            events = listOf(Event(null, 2, 29, TypeLabel("birthday"), src), Event(1990, 12, 1, custom, src)),
            relations = listOf(Relation("Bo", TypeLabel("spouse"), src)),
            notes = listOf(Note("hello", src)),
            metadata = ContactMetadata(setOf("name", "phone"), emptyList<String>()),
        )
        val map = contact.toMap()
        // Photo bytes are encoded as Base64 strings, so the bytes 1, 2, 3 become AQID.
        assertEquals("AQID", (map["photo"] as Map<*, *>)["thumbnail"])
        val back = ContactMapper.toContact(map)
        assertArrayEquals(byteArrayOf(1, 2, 3), back.photo!!.thumbnail)
        assertArrayEquals(byteArrayOf(4, 5), back.photo!!.fullSize)
        // Photos are checked on their own because data-class equality compares ByteArray fields by
        // reference.
        assertEquals(contact.copy(photo = null), back.copy(photo = null))
    }

    @Test
    fun typeMapsKeepKnownKeysAndTurnTheRestIntoCustomLabels() {
        // A known key gives its type code and no label, so mobile gives 2.
        assertEquals(2 to null, PhoneTypeMap.map("mobile", null))
        // A label overrides the key, giving custom type 0 with that label.
        assertEquals(0 to "Boat", PhoneTypeMap.map("mobile", "Boat"))
        // An unknown key becomes custom type 0, with the key used as the label.
        assertEquals(0 to "satellite", PhoneTypeMap.map("satellite", null))
        assertEquals(TypeLabel("work"), PhoneTypeMap.typeLabel(3, null))
        assertEquals(TypeLabel("custom", "Boat"), PhoneTypeMap.typeLabel(0, "Boat"))
        // An empty string parses as mobile, and other unknown text parses as a custom label.
        assertEquals(TypeLabel("mobile"), PhoneTypeMap.parse(""))
        assertEquals(TypeLabel("custom", "Boat"), PhoneTypeMap.parse("Boat"))
        assertEquals("Boat", TypeLabel("custom", "Boat").label())
    }

    @Test
    fun insertOpsReferToTheirRawContactAndYieldEveryHundredth() {
        val contact = Contact(
            name = StructuredName(first = "A", nickname = "Al"),
            phones = listOf(PhoneData("1")),
            notes = listOf(Note("", null), Note("n", null)),
        )
        // Indices start at 96 so that the operations run across index 100.
        val ops = ContactOpsBuilder.buildInsertOps(contact, AccountInfo("t", "n"), 96, 96, ContactJsonConverters(0))
        // raw 96, name and nickname 97-98, phone 99 (a yield point), note 100; the empty note takes no index.
        assertEquals(listOf(false, false, false, true, false), ops.map { it.isYieldAllowed })
        // 97 placeholder results, so the back reference to index 96, the raw contact insert,
        // resolves to raw_contacts/96.
        val results = Array(97) { ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/$it")) }
        // Every data operation takes its RAW_CONTACT_ID from that raw contact result rather than
        // from a fixed value.
        ops.drop(1).forEach { assertEquals(96L, it.resolveValueBackReferences(results, 97)!!.getAsLong(Data.RAW_CONTACT_ID)) }
        // ops[4] is the non-empty note, which confirms that the empty note produced no operation.
        assertEquals("n", ops[4].resolveValueBackReferences(results, 97)!!.getAsString(CommonDataKinds.Note.NOTE))
    }
}
