package app.contacts3

import typemap.AddressTypeMap
import fields.PostalAddress
import builders.withTypeLabel
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.Organization
import kotlin.Function1

object AddressUpdateMapper : Function1<PostalAddress, ContentProviderOperation> {
    override fun invoke(address: PostalAddress): ContentProviderOperation {
        // Type and custom label are mapped together, so a label can affect the stored type.
        val typeLabel = AddressTypeMap.map(address.type.label, address.type.customLabel)
        // A missing or non-numeric data id throws before any operation is built.
        val dataId = address.metadata?.dataId?.toLongOrNull()
            ?: throw IllegalStateException("Cannot update address without dataId in metadata")

        // The update matches only the single Data row with this _ID.
        val builder = ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))

        // Each field is set only when the check passes; other columns are left out of the update
        // and keep their stored values. Written values are trimmed.
        if (Organization.hasValue(address.formatted)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.formatted?.trim())
        }
        if (Organization.hasValue(address.street)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.street?.trim())
        }
        if (Organization.hasValue(address.poBox)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.poBox?.trim())
        }
        if (Organization.hasValue(address.neighborhood)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.neighborhood?.trim())
        }
        if (Organization.hasValue(address.city)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.city?.trim())
        }
        if (Organization.hasValue(address.state)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.state?.trim())
        }
        if (Organization.hasValue(address.postalCode)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.postalCode?.trim())
        }
        if (Organization.hasValue(address.country)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.country?.trim())
        }

        // The type and label go on after the address fields.
        builder.withTypeLabel(typeLabel)

        return builder.build()
    }
}
