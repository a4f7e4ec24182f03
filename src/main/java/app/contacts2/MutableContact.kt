/*
 * Collects one contact's fields in mutable lists and nullable properties, then toContact builds an
 * immutable Contact from them. toContact reads extra data through the ContentResolver only when
 * asked: the full-resolution photo when the property names include "photoFullRes", and every raw
 * Data row when they include "debugData". Phones and emails are deduplicated and ordered by type
 * label, and the other lists go through ContactSorter. Android-specific values are grouped into
 * AndroidData only when at least one is present. The requested properties and accounts are always
 * passed on in ContactMetadata.
 */
package app.contacts2

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import database.CacheUtils
import fields.PostalAddress
import fields.Email
import fields.Event
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.Photo
import fields.Relation
import fields.ImAccount
import fields.StructuredName
import fields.Website
import contact.sync.AndroidData
import contact.sync.AndroidIdentifiers
import contact.sync.Contact
import contact.sync.ContactMetadata
import contact.sync.RawContactInfo
import util.ContactSorter
import java.io.FileNotFoundException

/**
 * Mutable 內部結構
 */
data class MutableContact(
    val contactId: String,
    var displayName: String? = null,
    var photo: Photo? = null,
    var name: StructuredName? = null,
    val phones: ArrayList<PhoneData> = arrayListOf(),
    val emails: ArrayList<Email> = arrayListOf(),
    val addresses: ArrayList<PostalAddress> = arrayListOf(),
    val organizations: ArrayList<Organization> = arrayListOf(),
    val websites: ArrayList<Website> = arrayListOf(),
    val socialMedias: ArrayList<ImAccount> = arrayListOf(),
    val events: ArrayList<Event> = arrayListOf(),
    val relations: ArrayList<Relation> = arrayListOf(),
    val notes: ArrayList<Note> = arrayListOf(),
    var isFavorite: Boolean? = null,
    var customRingtone: String? = null,
    var sendToVoicemail: Boolean? = null,
    var lastUpdatedTimestamp: Long? = null,
    var lookupKey: String? = null,
    val rawContactInfos: ArrayList<RawContactInfo> = arrayListOf(),
    var accounts: List<String> = emptyList(),
) {
    /**
     * 將 MutableContact 轉換為不可變的 Contact 資料類
     */
    @Suppress("DuplicatedCode")
    fun toContact(properties: Set<String>, contentResolver: ContentResolver): Contact {
        // Display name and structured name pass through unchanged; the real work below is the
        // photo, the sorting and deduplication, and the optional Android data lookups.
        val finalDisplayName = displayName

        // 處理 Photo
        val finalPhoto = if (properties.contains("photoFullRes")) {
            // Builds the contact's display-photo URI from contactId, so contactId must parse as a
            // Long here or toLong throws; this is only reached when "photoFullRes" is requested.
            val photoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    contactId.toLong()
                ),
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO
            )
            val fullResImage = try {
                // A null descriptor and a FileNotFoundException, as when no display photo is
                // stored, both leave fullResImage null, so a missing full image never fails the
                // conversion.
                contentResolver.openAssetFileDescriptor(photoUri, "r")?.use { afd ->
                    afd.createInputStream().use { it.readBytes() }
                }
            } catch (e: FileNotFoundException) {
                null
            }
            when {
                // When both exist, the existing photo is kept and only its fullSize is replaced.
                // If only the full image was read, a new Photo holds it. Otherwise the existing
                // photo, possibly null, is used as is.
                fullResImage != null && photo != null -> photo?.copy(fullSize = fullResImage)
                fullResImage != null -> Photo(fullSize = fullResImage)
                fullResImage == null && photo == null -> null
                else -> photo
            }
        } else {
            photo
        }

        val finalName = name

        // 排序電話號碼（去除重複，沒有號碼的項目一律保留）
        val seenPhones = HashSet<Triple<String, Any?, Any?>>()
        @Suppress("DuplicatedCode")
        val sortedPhones = phones
            .filter {
                val number = it.number
                // Entries without a number are always kept. Others are dropped when the same exact
                // number string with the same label and custom label was already seen. So "0912"
                // as mobile twice keeps only the first, while "0912" as mobile and as work keeps
                // both.
                number == null || seenPhones.add(Triple(number, it.type.label, it.type.customLabel))
            }
            .sortedWith(
                compareBy<PhoneData> { it.type.label }
                    .thenBy { it.type.customLabel }
            )

        // 排序 Email（去除重複，空白地址的項目一律保留）
        val seenEmails = HashSet<Triple<String, Any?, Any?>>()
        @Suppress("DuplicatedCode")
        val sortedEmails = emails
            .filter {
                val normalizedEmail = it.address.trim().lowercase()
                normalizedEmail.isEmpty() ||
                        seenEmails.add(Triple(normalizedEmail, it.type.label, it.type.customLabel))
            }
            .sortedWith(
                compareBy<Email> { it.type.label }
                    .thenBy { it.type.customLabel }
            )

        // 排序其他欄位
        val sortedAddresses = ContactSorter.sortBy(addresses) { it.type.label }
        // Organizations are ordered by department name, since they are not sorted by a type label
        // here.
        val sortedOrganizations = ContactSorter.sortBy(organizations) { it.departmentName }
        val sortedWebsites = ContactSorter.sortBy(websites) { it.type.label }
        val sortedSocialMedias = ContactSorter.sortBy(socialMedias) { it.type.label }
        val sortedEvents = ContactSorter.sortBy(events) { it.type.label }
        val sortedRelations = ContactSorter.sortBy(relations) { it.type.label }
        // Notes are ordered by their text and not by a type label.
        val sortedNotes = ContactSorter.sortBy(notes) { it.note }

        // 處理 raw contacts 資料
        val rawContactData = if (properties.contains("debugData")) {
            // Rows are grouped by MIME type, and each row maps every column name to its value,
            // with rows kept in cursor order.
            val dataMap = mutableMapOf<String, MutableList<Map<String, Any?>>>()
            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ?",
                arrayOf(contactId),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val row = mutableMapOf<String, Any?>()
                        for (i in 0 until cursor.columnCount) {
                            val columnName = cursor.getColumnName(i)
                            val columnType = cursor.getType(i)
                            val value = when (columnType) {
                                Cursor.FIELD_TYPE_NULL -> null
                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                                Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                                // Blobs become single-line Base64 strings, so every value in a row
                                // is null, a number or text.
                                Cursor.FIELD_TYPE_BLOB -> android.util.Base64.encodeToString(
                                    cursor.getBlob(i),
                                    android.util.Base64.NO_WRAP
                                )

                                else -> cursor.getString(i)
                            }
                            // If two columns share a name, the later column's value replaces the
                            // earlier one in the row.
                            row[columnName] = value
                        }
                        // A row with an empty MIME type is not stored. continue inside a do-while
                        // jumps to the moveToNext condition, so the loop still advances.
                        val dataMimeType = CacheUtils.getStringOrEmpty(cursor, ContactsContract.Data.MIMETYPE)
                            .ifEmpty { null } ?: continue
                        dataMap.getOrPut(dataMimeType) { mutableListOf() }.add(row)
                    } while (cursor.moveToNext())
                }
            }
            // An empty result becomes null, so debugData stays absent when no rows matched.
            if (dataMap.isNotEmpty()) dataMap else null
        } else {
            null
        }

        // Identifiers are created only when there is a lookup key or at least one raw contact. The
        // raw contact list is copied, so later changes to rawContactInfos do not reach the
        // Contact.
        val androidIdentifiers = if (lookupKey != null || rawContactInfos.isNotEmpty()) {
            AndroidIdentifiers(
                lookupKey = lookupKey,
                rawContacts = rawContactInfos.toList()
            )
        } else {
            null
        }

        val androidData = AndroidData(
            isFavorite = isFavorite,
            customRingtone = customRingtone,
            sendToVoicemail = sendToVoicemail,
            lastUpdatedTimestamp = lastUpdatedTimestamp,
            identifiers = androidIdentifiers,
            debugData = rawContactData
        ).takeIf {
            // If every Android-specific value is null or empty, androidData becomes null instead
            // of an object of empty fields.
            it.isFavorite != null ||
                    it.customRingtone != null ||
                    it.sendToVoicemail != null ||
                    it.lastUpdatedTimestamp != null ||
                    it.identifiers?.lookupKey != null ||
                    it.identifiers?.rawContacts?.isNotEmpty() == true ||
                    it.debugData != null
        }

        // Metadata is always built, recording which properties were requested and the contact's
        // accounts.
        val metadata = ContactMetadata(
            properties = properties,
            accounts = accounts,
        )

        // Phones and emails are new lists produced by filter and sortedWith, so they are
        // independent of this object's ArrayLists.
        return Contact(
            id = contactId,
            displayName = finalDisplayName,
            photo = finalPhoto,
            name = finalName,
            phones = sortedPhones,
            emails = sortedEmails,
            addresses = sortedAddresses,
            organizations = sortedOrganizations,
            websites = sortedWebsites,
            socialMedias = sortedSocialMedias,
            events = sortedEvents,
            relations = sortedRelations,
            notes = sortedNotes,
            androidData = androidData,
            metadata = metadata
        )
    }
}
