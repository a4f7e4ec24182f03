/*
 * Turns a postal address into a delete operation for its contacts data row, taking the row id from
 * the address metadata through ContactCursorMapper.
 */
package app.contacts3

import fields.PostalAddress
import mapping.ContactCursorMapper
import android.content.ContentProviderOperation
import kotlin.Function1

object AddressDeleteMapper : Function1<PostalAddress, ContentProviderOperation> {
    override fun invoke(address: PostalAddress): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(address.metadata, "address")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
