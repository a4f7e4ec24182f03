/*
 * Holds a contact's structured name and builds inserts for two separate data rows. One is the
 * structured-name row, built from the name parts and the phonetic parts. The other is a nickname
 * row. Unlike the other fields, it does not implement DataField, so its toOperation overrides
 * nothing and is called directly, as is toNicknameOperation.
 */
package fields

import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Nickname
import app.contacts3.ContactOpsBuilder
import android.provider.ContactsContract.CommonDataKinds.StructuredName as NameKind

/**
 * Every part defaults to null, so a name can be built from any subset of parts.
 */
data class StructuredName(
    val first: String? = null,
    val middle: String? = null,
    val last: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
    val phoneticFirst: String? = null,
    val phoneticMiddle: String? = null,
    val phoneticLast: String? = null,
    val nickname: String? = null,
    val metadata: ContactSource? = null,
) {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    /**
     * nickname is not written here; it goes only in the nickname row.
     */
    fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, NameKind.CONTENT_ITEM_TYPE, ContentValues().apply {
            ContactOpsBuilder.putTrimmedString(this, NameKind.GIVEN_NAME, first)
            ContactOpsBuilder.putTrimmedString(this, NameKind.MIDDLE_NAME, middle)
            ContactOpsBuilder.putTrimmedString(this, NameKind.FAMILY_NAME, last)
            ContactOpsBuilder.putTrimmedString(this, NameKind.PREFIX, prefix)
            ContactOpsBuilder.putTrimmedString(this, NameKind.SUFFIX, suffix)
            ContactOpsBuilder.putTrimmedString(this, NameKind.PHONETIC_GIVEN_NAME, phoneticFirst)
            ContactOpsBuilder.putTrimmedString(this, NameKind.PHONETIC_MIDDLE_NAME, phoneticMiddle)
            ContactOpsBuilder.putTrimmedString(this, NameKind.PHONETIC_FAMILY_NAME, phoneticLast)
        })

    /** The nickname row; only queued when nicknameOf gives a value. */
    fun toNicknameOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, Nickname.CONTENT_ITEM_TYPE, ContentValues().apply {
            // nicknameOf trims the value, so " Countess " is stored as "Countess"; a blank or null
            // nickname puts null in NAME.
            put(Nickname.NAME, nicknameOf(nickname))
        })

    companion object {
        /** The trimmed nickname, or null when it is blank. */
        fun nicknameOf(nickname: String?): String? = nickname?.trim()?.takeIf { it.isNotEmpty() }
    }
}
