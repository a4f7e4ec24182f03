/*
 * Builds one update operation for an email Data row, selected by the id from the email metadata.
 * It writes the address, the type columns mapped by EmailTypeMap and the custom label.
 */
package app.contacts3

import typemap.EmailTypeMap
import fields.Email
import builders.withLabel
import builders.withTypeLabel
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import kotlin.Function1

object EmailUpdateMapper : Function1<Email, ContentProviderOperation> {
    override fun invoke(email: Email): ContentProviderOperation {
        val typeLabel = EmailTypeMap.map(email.type.label, email.type.customLabel)
        // Throws instead of building an operation when the metadata is null or its id does not
        // parse as a Long.
        val dataId = email.metadata?.dataId?.toLongOrNull()
            ?: throw IllegalStateException("Cannot update email without dataId in metadata")

        // The address value is always written, with no check or trim.
        val builder = ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email.address)

        builder.withTypeLabel(typeLabel)
        // The raw custom label is written after the mapped type label, as its own value.
        builder.withLabel(email.type.customLabel)
        return builder.build()
    }
}
