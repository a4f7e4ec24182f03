package mapping

import android.content.ContentProviderOperation
import android.database.Cursor
import android.provider.ContactsContract
import app.contacts2.MutableContact
import database.CacheUtils.getLongOrNull
import database.CacheUtils.getStringOrNull
import fields.ContactSource
import labels.TypeLabel

/**
 * Helpers between the contact model, its JSON maps and the contacts provider's rows.
 */
object ContactCursorMapper {
    /** Null values are left out of the map. */
    fun putValue(map: MutableMap<String, Any?>, key: String, value: Any?) {
        if (value != null) map[key] = value
    }

    fun putMapped(map: MutableMap<String, Any?>, key: String, value: Any?, mapper: (Any) -> Any?) {
        if (value != null) map[key] = mapper(value)
    }

    fun putMappedList(map: MutableMap<String, Any?>, key: String, list: List<*>, mapper: (Any) -> Any?) {
        map[key] = list.mapNotNull { it?.let(mapper) }
    }

    fun readValue(key: String, map: Map<*, *>): Any? = map[key]

    /** Null when the key holds no map. */
    fun readMapped(map: Map<*, *>, key: String, mapper: (Any) -> Any?): Any? = (map[key] as? Map<*, *>)?.let(mapper)

    /** A missing list reads as empty; entries that are not maps read as null. */
    fun readMappedList(map: Map<*, *>, key: String, mapper: (Any) -> Any?): List<Any?> =
        (map[key] as? List<*>).orEmpty().map { entry -> (entry as? Map<*, *>)?.let(mapper) }

    /** Hands the "label" string ("" when absent) to a label reader. */
    fun readLabel(map: Map<*, *>, mapper: (Any) -> Any?): TypeLabel = mapper(map["label"] as? String ?: "") as TypeLabel

    fun requireDataId(source: ContactSource?, kind: String): Long =
        source?.dataId?.toLongOrNull() ?: throw IllegalStateException("Cannot delete $kind without dataId in metadata")

    /** Deletes the one data row with this id. */
    fun buildDelete(dataId: Long): ContentProviderOperation =
        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .build()

    /**
     * Copies a Contacts (or Profile) row into [contact]: display name and last update, and the
     * flags and lookup key of the requested properties. Columns the row lacks are skipped.
     */
    fun readRow(cursor: Cursor, properties: Set<String>, contact: MutableContact) {
        cursor.getStringOrNull(ContactsContract.Contacts.DISPLAY_NAME)?.let { contact.displayName = it }
        cursor.getLongOrNull(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)?.let { contact.lastUpdatedTimestamp = it }
        if ("favorite" in properties) cursor.getLongOrNull(ContactsContract.Contacts.STARRED)?.let { contact.isFavorite = it != 0L }
        if ("ringtone" in properties) cursor.getStringOrNull(ContactsContract.Contacts.CUSTOM_RINGTONE)?.let { contact.customRingtone = it }
        if ("sendToVoicemail" in properties) {
            cursor.getLongOrNull(ContactsContract.Contacts.SEND_TO_VOICEMAIL)?.let { contact.sendToVoicemail = it != 0L }
        }
        if ("identifiers" in properties) cursor.getStringOrNull(ContactsContract.Contacts.LOOKUP_KEY)?.let { contact.lookupKey = it }
    }
}
