/*
 * Turns a phone entry into an update of its ContactsContract.Data row, matched by _ID from
 * metadata, writing the number, the mapped type and label, and the custom label.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.PhoneData
import typemap.PhoneTypeMap
import builders.withLabel
import builders.withTypeLabel

object PhoneUpdateOperation : (PhoneData) -> ContentProviderOperation {
    override fun invoke(phone: PhoneData): ContentProviderOperation {
        // The type mapping runs before the dataId check, so it is evaluated even when the update
        // then fails.
        val pair = PhoneTypeMap.map(phone.type.label, phone.type.customLabel)
        // A missing or non-numeric dataId throws IllegalStateException, so no operation is built.
        val dataId = checkNotNull(phone.metadata?.dataId?.toLongOrNull()) {
            "Cannot update phone without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                // NUMBER is always written, even when null.
                withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number)
                withTypeLabel(pair)
                // The raw customLabel is passed again here, separately from the mapped pair.
                withLabel(phone.type.customLabel)
            }
            .build()
    }
}
