/*
 * Holds one contact's fields and turns them into the map sent as a reply. Scalar ids are stored
 * directly, while each field or list goes through ContactCursorMapper with a ContactJsonConverters
 * of its own kind. The keys written here are the ones ContactMapper.toContact reads back, so
 * renaming a key breaks that round trip.
 */
package contact.sync

import app.contacts.ContactJsonConverters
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
import mapping.ContactCursorMapper

/**
 * A contact as the app side sees it; the lists hold only the properties it was read with.
 */
data class Contact(
    val id: String? = null,
    val displayName: String? = null,
    val photo: Photo? = null,
    val name: StructuredName? = null,
    val phones: List<PhoneData> = emptyList(),
    val emails: List<Email> = emptyList(),
    val addresses: List<PostalAddress> = emptyList(),
    val organizations: List<Organization> = emptyList(),
    val websites: List<Website> = emptyList(),
    val socialMedias: List<ImAccount> = emptyList(),
    val events: List<Event> = emptyList(),
    val relations: List<Relation> = emptyList(),
    val notes: List<Note> = emptyList(),
    val androidData: AndroidData? = null,
    val metadata: ContactMetadata? = null,
) {
    /** The reply form, read back by ContactMapper.toContact. */
    fun toMap(): Map<String, Any?> = LinkedHashMap<String, Any?>().also { m ->
        m["id"] = id
        m["displayName"] = displayName
        // The converter kinds used for writing differ from those toContact uses to read the same
        // key: photo is written with kind 10 but read with kind 20.
        ContactCursorMapper.putMapped(m, "photo", photo, ContactJsonConverters(10))
        ContactCursorMapper.putMapped(m, "name", name, ContactJsonConverters(11))
        // Lists go through putMappedList and single values through putMapped, matching
        // readMappedList and readMapped on the reading side.
        ContactCursorMapper.putMappedList(m, "phones", phones, ContactJsonConverters(7))
        ContactCursorMapper.putMappedList(m, "emails", emails, ContactJsonConverters(14))
        ContactCursorMapper.putMappedList(m, "addresses", addresses, ContactJsonConverters(15))
        ContactCursorMapper.putMappedList(m, "organizations", organizations, ContactJsonConverters(16))
        ContactCursorMapper.putMappedList(m, "websites", websites, ContactJsonConverters(17))
        ContactCursorMapper.putMappedList(m, "socialMedias", socialMedias, ContactJsonConverters(18))
        ContactCursorMapper.putMappedList(m, "events", events, ContactJsonConverters(19))
        ContactCursorMapper.putMappedList(m, "relations", relations, ContactJsonConverters(8))
        ContactCursorMapper.putMappedList(m, "notes", notes, ContactJsonConverters(9))
        // androidData and metadata close the map, and LinkedHashMap keeps the keys in this
        // insertion order.
        ContactCursorMapper.putMapped(m, "androidData", androidData, ContactJsonConverters(12))
        ContactCursorMapper.putMapped(m, "metadata", metadata, ContactJsonConverters(13))
    }
}
