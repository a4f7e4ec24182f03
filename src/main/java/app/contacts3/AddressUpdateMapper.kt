package app.contacts3

import typemap.AddressTypeMap
import model.PostalAddress
import builders.withTypeLabel
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.support.v4.media.session.a_2
import kotlin.jvm.functions.Function1

object AddressUpdateMapper : Function1<PostalAddress, ContentProviderOperation> {
    override fun invoke(address: PostalAddress): ContentProviderOperation {
        // Type and custom label are mapped together, so a label can affect the stored type.
        val typeLabel = AddressTypeMap.map(address.typeLabel.type, address.typeLabel.label)
        // A missing or non-numeric data id throws before any operation is built.
        val dataId = address.source?.dataId?.toLongOrNull()
            ?: throw IllegalStateException("Cannot update address without dataId in metadata")

        // The update matches only the single Data row with this _ID.
        val builder = ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))

        // Each field is set only when the check passes; other columns are left out of the update
        // and keep their stored values. Written values are trimmed.
        if (a_2.C(address.formatted)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.formatted?.trim())
        }
        if (a_2.C(address.street)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.street?.trim())
        }
        if (a_2.C(address.pobox)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.pobox?.trim())
        }
        if (a_2.C(address.neighborhood)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.neighborhood?.trim())
        }
        if (a_2.C(address.city)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.city?.trim())
        }
        if (a_2.C(address.region)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.region?.trim())
        }
        if (a_2.C(address.postcode)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.postcode?.trim())
        }
        if (a_2.C(address.country)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.country?.trim())
        }

        // The type and label go on after the address fields.
        builder.withTypeLabel(typeLabel)

        return builder.build()
    }
}
