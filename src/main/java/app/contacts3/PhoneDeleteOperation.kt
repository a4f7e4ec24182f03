package app.contacts3

import android.content.ContentProviderOperation
import model.PhoneData
import mapping.ContactCursorMapper

object PhoneDeleteOperation : (PhoneData) -> ContentProviderOperation {
    override fun invoke(phone: PhoneData): ContentProviderOperation {
        // Deletes only the single data row identified by the phone's source id.
        val dataId = ContactCursorMapper.requireDataId(phone.source, "phone")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
