/*
 * Builds one update operation for a stored IM row: it maps the field's type and custom label
 * through ImTypeMap, requires a numeric data id from the metadata, and targets that Data row by
 * _ID, writing the user name and the mapped type and label.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.ImAccount
import typemap.ImTypeMap
import builders.withTypeLabel

/** Updates a stored IM row: its user name, type and label. */
object SocialKeyFunction : (ImAccount) -> ContentProviderOperation {
    override fun invoke(social: ImAccount): ContentProviderOperation {
        val pair = ImTypeMap.map(social.type.label, social.type.customLabel)
        // A missing or non-numeric data id makes checkNotNull throw IllegalStateException before
        // any operation is built.
        val dataId = checkNotNull(social.metadata?.dataId?.toLongOrNull()) {
            "Cannot update social media without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                withValue(ContactsContract.CommonDataKinds.Im.DATA, social.username)
                withTypeLabel(pair)
            }
            .build()
    }
}
