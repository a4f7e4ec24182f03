/*
 * Defines an email field and the insert that stores it as an Email data row holding its address,
 * type and label.
 */
package fields

import app.contacts3.ContactOpsBuilder
import labels.TypeLabel
import typemap.EmailTypeMap
import android.provider.ContactsContract.CommonDataKinds.Email as EmailKind

data class Email(
    val address: String,
    val isPrimary: Boolean?,
    val type: TypeLabel,
    val metadata: ContactSource?,
) : DataField {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, EmailKind.CONTENT_ITEM_TYPE, typedValues(EmailTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, EmailKind.ADDRESS, address)
            // IS_PRIMARY is written only when isPrimary is true; false and null both leave the
            // column unset.
            if (isPrimary == true) put(EmailKind.IS_PRIMARY, 1)
        })
}
