package app.contacts3

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds

/**
 * The property names a caller may request, and what each one reads from the contacts provider.
 */
object ContactProperties {
    /** Read for the profile when the call names no properties. */
    val defaultProperties: Set<String> = setOf("name", "phone", "email", "photoThumbnail")

    /** The Data MIME types behind each property that is stored in Data rows. */
    private val mimeTypesByProperty: Map<String, List<String>> = linkedMapOf(
        "name" to listOf(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE),
        "phone" to listOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
        "email" to listOf(CommonDataKinds.Email.CONTENT_ITEM_TYPE),
        "address" to listOf(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE),
        "organization" to listOf(CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
        "website" to listOf(CommonDataKinds.Website.CONTENT_ITEM_TYPE),
        "socialMedia" to listOf(CommonDataKinds.Im.CONTENT_ITEM_TYPE),
        "event" to listOf(CommonDataKinds.Event.CONTENT_ITEM_TYPE),
        "relation" to listOf(CommonDataKinds.Relation.CONTENT_ITEM_TYPE),
        "note" to listOf(CommonDataKinds.Note.CONTENT_ITEM_TYPE),
        "photoThumbnail" to listOf(CommonDataKinds.Photo.CONTENT_ITEM_TYPE),
    )

    /** The requested properties that are read from Data rows. */
    fun dataProperties(properties: Set<String>): Set<String> = properties.filterTo(LinkedHashSet()) { it in mimeTypesByProperty }

    /** The Data MIME types of the requested properties. */
    fun mimeTypes(properties: Set<String>): List<String> = dataProperties(properties).flatMap { mimeTypesByProperty.getValue(it) }

    /** The property a Data row of [mimeType] belongs to, or null for a kind no property reads. */
    fun propertyOf(mimeType: String): String? = mimeTypesByProperty.entries.firstOrNull { mimeType in it.value }?.key

    /**
     * The contact-row columns to read, valid for both Contacts and Profile: id, display name and
     * last update always, the flags and lookup key only when requested, the thumbnail uri when the
     * photo comes from the row alone.
     */
    fun projection(properties: Set<String>, thumbnailOnly: Boolean): Array<String> = buildList {
        add(ContactsContract.Contacts._ID)
        add(ContactsContract.Contacts.DISPLAY_NAME)
        add(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
        if ("identifiers" in properties) add(ContactsContract.Contacts.LOOKUP_KEY)
        if ("favorite" in properties) add(ContactsContract.Contacts.STARRED)
        if ("ringtone" in properties) add(ContactsContract.Contacts.CUSTOM_RINGTONE)
        if ("sendToVoicemail" in properties) add(ContactsContract.Contacts.SEND_TO_VOICEMAIL)
        if (thumbnailOnly) add(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
    }.toTypedArray()
}
