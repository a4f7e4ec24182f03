package app.mapper

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import accounts.AccountInfo
import app.contacts.ContactJsonConverters
import app.group.GroupInfo
import contact.sync.AndroidData
import contact.sync.Contact
import contact.sync.ContactMetadata
import contact.sync.JsonMapperFunction
import database.CacheUtils.getString
import database.CacheUtils.getStringOrNull
import fields.DataField
import fields.Photo
import fields.StructuredName
import mapping.ContactCursorMapper

/**
 * Contact helpers shared by the handlers: JSON to Contact, batches, groups and ringtones.
 */
object ContactMapper {
    /** Reads the map that Contact.toMap writes. */
    fun toContact(map: Map<*, *>): Contact = Contact(
        id = map["id"] as? String,
        displayName = map["displayName"] as? String,
        photo = ContactCursorMapper.readMapped(map, "photo", ContactJsonConverters(20)) as Photo?,
        name = ContactCursorMapper.readMapped(map, "name", ContactJsonConverters(27)) as StructuredName?,
        phones = ContactCursorMapper.readMappedList(map, "phones", ContactJsonConverters(28)).filterIsInstance<fields.PhoneData>(),
        emails = ContactCursorMapper.readMappedList(map, "emails", ContactJsonConverters(29)).filterIsInstance<fields.Email>(),
        addresses = ContactCursorMapper.readMappedList(map, "addresses", JsonMapperFunction(0)).filterIsInstance<fields.PostalAddress>(),
        organizations = ContactCursorMapper.readMappedList(map, "organizations", JsonMapperFunction(1)).filterIsInstance<fields.Organization>(),
        websites = ContactCursorMapper.readMappedList(map, "websites", JsonMapperFunction(2)).filterIsInstance<fields.Website>(),
        socialMedias = ContactCursorMapper.readMappedList(map, "socialMedias", ContactJsonConverters(21)).filterIsInstance<fields.ImAccount>(),
        events = ContactCursorMapper.readMappedList(map, "events", ContactJsonConverters(22)).filterIsInstance<fields.Event>(),
        relations = ContactCursorMapper.readMappedList(map, "relations", ContactJsonConverters(23)).filterIsInstance<fields.Relation>(),
        notes = ContactCursorMapper.readMappedList(map, "notes", ContactJsonConverters(24)).filterIsInstance<fields.Note>(),
        androidData = ContactCursorMapper.readMapped(map, "androidData", ContactJsonConverters(25)) as AndroidData?,
        metadata = ContactCursorMapper.readMapped(map, "metadata", ContactJsonConverters(26)) as ContactMetadata?,
    )

    /** One batch on the contacts provider; results are in operation order. */
    fun applyBatch(resolver: ContentResolver, ops: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)

    /**
     * Queues the changes that turn [existing] into [new], matching items by data id: existing
     * items whose id the new list lacks are deleted, matched items are updated when they differ
     * (both compared with the id set through [withDataId]), and new items without a matching id
     * are inserted into [rawContactId].
     */
    fun <T : DataField> syncList(
        ops: ArrayList<ContentProviderOperation>,
        existing: List<T>,
        new: List<T>,
        rawContactId: Long,
        dataIdOf: (T) -> Any?,
        withDataId: (Any?, Any?) -> Any?,
        update: (T) -> ContentProviderOperation,
        delete: (T) -> ContentProviderOperation,
    ) {
        val idOf = { item: T -> dataIdOf(item)?.toString()?.toLongOrNull() }
        val existingById = existing.filter { idOf(it) != null }.associateBy { idOf(it)!! }
        val newIds = new.mapNotNull(idOf).toSet()
        existingById.filterKeys { it !in newIds }.values.forEach { ops.add(delete(it)) }
        for (item in new) {
            val id = idOf(item)
            val old = id?.let(existingById::get)
            when {
                old == null -> ops.add(item.toOperation(rawContactId, 0, false))
                withDataId(item, id) != withDataId(old, id) -> ops.add(update(item))
            }
        }
    }

    /** The number of distinct contacts with a membership row in the group. */
    fun countContacts(resolver: ContentResolver, groupId: String): Int =
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID),
            "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} = ?",
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId),
            null
        )?.use { c ->
            HashSet<String>().apply {
                if (c.moveToFirst()) do add(c.getString(ContactsContract.Data.CONTACT_ID)) while (c.moveToNext())
            }.size
        } ?: 0

    /** The group with this id, counted when asked; null when there is none. */
    fun findGroup(resolver: ContentResolver, groupId: String, withContactCount: Boolean): GroupInfo? =
        resolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
            ),
            "${ContactsContract.Groups._ID} = ?",
            arrayOf(groupId),
            null
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            val type = c.getStringOrNull(ContactsContract.Groups.ACCOUNT_TYPE)
            val name = c.getStringOrNull(ContactsContract.Groups.ACCOUNT_NAME)
            GroupInfo(
                c.getString(ContactsContract.Groups._ID),
                c.getString(ContactsContract.Groups.TITLE),
                if (type != null && name != null) AccountInfo(type, name) else null,
                if (withContactCount) countContacts(resolver, groupId) else null
            )
        }

    fun getMimeType(context: Context, uri: Uri): String? = context.contentResolver.getType(uri)

    /** The ringtone's reply: its uri, plus title and MIME type when metadata was asked for. */
    fun toRingtoneMap(context: Context, uri: Uri, title: String?, mimeType: String?, withMetadata: Boolean): Map<String, Any?> =
        buildMap {
            put("uri", uri.toString())
            if (withMetadata) {
                put("title", title)
                put("mimeType", mimeType)
            }
        }
}
