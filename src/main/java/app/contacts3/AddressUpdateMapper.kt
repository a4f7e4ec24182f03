/*
 * Builds one update operation for an existing structured postal row in the contacts Data table,
 * matched by the row id held in the address metadata. The type and custom label are mapped through
 * AddressTypeMap first, then each postal column is set from its address field, and the type
 * columns are added last by withTypeLabel.
 */
package app.contacts3

import typemap.AddressTypeMap
import fields.PostalAddress
import builders.withTypeLabel
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import kotlin.Function1

object AddressUpdateMapper : Function1<PostalAddress, ContentProviderOperation> {
    override fun invoke(address: PostalAddress): ContentProviderOperation {
        val typeLabel = AddressTypeMap.map(address.type.label, address.type.customLabel)
        // A null metadata, a null id or an id that does not parse as a Long, such as "12a", throws
        // here, so no operation is built for that address.
        val dataId = address.metadata?.dataId?.toLongOrNull()
            ?: throw IllegalStateException("Cannot update address without dataId in metadata")

        // The selection matches on _ID alone, so the update reaches at most the one Data row with
        // that id.
        val builder = ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))

        // Every field is written, trimmed; a blank or missing one clears its column.
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.formatted?.trim()?.ifEmpty { null })
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.street?.trim()?.ifEmpty { null })
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.poBox?.trim()?.ifEmpty { null })
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.neighborhood?.trim()?.ifEmpty { null })
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.city?.trim()?.ifEmpty { null })
        // The address state field is written to the REGION column.
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.state?.trim()?.ifEmpty { null })
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.postalCode?.trim()?.ifEmpty { null })
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.country?.trim()?.ifEmpty { null })

        builder.withTypeLabel(typeLabel)

        return builder.build()
    }
}
