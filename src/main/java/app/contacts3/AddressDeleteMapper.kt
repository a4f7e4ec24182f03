package app.contacts3

import model.PostalAddress
import mappers.ContactCursorMapper
import android.content.ContentProviderOperation
import kotlin.jvm.functions.Function1

object AddressDeleteMapper : Function1<PostalAddress, ContentProviderOperation> {
    override fun invoke(address: PostalAddress): ContentProviderOperation {
        // The delete is built from the address's source metadata, with "address" as the kind name.
        val raw = ContactCursorMapper.requireValue(address.source, "address")
        return ContactCursorMapper.deleteOperation(raw)
    }
}
