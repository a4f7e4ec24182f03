/*
 * Makes a delete operation for a phone's data row, using the id that
 * ContactCursorMapper.requireDataId reads from the phone's metadata.
 */
package app.contacts3

import android.content.ContentProviderOperation
import fields.PhoneData
import mapping.ContactCursorMapper

object PhoneDeleteOperation : (PhoneData) -> ContentProviderOperation {
    override fun invoke(phone: PhoneData): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(phone.metadata, "phone")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
