package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import model.PhoneData
import types.PhoneTypeMaps
import util.ContentValueUtils

object PhoneUpdateOperation : (PhoneData) -> ContentProviderOperation {
    override fun invoke(phone: PhoneData): ContentProviderOperation {
        // The type pair is computed before the id check, so a failing type mapping surfaces first.
        val pair = PhoneTypeMaps.toPair(phone.typeLabel.type, phone.typeLabel.label)
        val dataId = checkNotNull(phone.source?.id?.toLongOrNull()) {
            "Cannot update phone without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                // NUMBER is always written, even when null, unlike the organization update, which
                // skips blank fields.
                withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number)
                ContentValueUtils.putTypePair(this, pair)
                ContentValueUtils.putLabel(this, phone.label)
            }
            .build()
    }
}
