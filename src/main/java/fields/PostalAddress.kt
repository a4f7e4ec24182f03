/*
 * Holds one postal address of a contact and turns it into an insert of a structured-postal data
 * row. Its type is coded through AddressTypeMap, and each part of the address goes in as a trimmed
 * string. withDataId gives a copy whose metadata comes from metadata.withDataId(id), with every
 * other field kept.
 */
package fields

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import app.contacts3.ContactOpsBuilder
import labels.TypeLabel
import typemap.AddressTypeMap

/**
 * No part has a default, so every part must be passed, even if only as null.
 */
data class PostalAddress(
    val formatted: String?,
    val type: TypeLabel,
    val street: String?,
    val city: String?,
    val state: String?,
    val postalCode: String?,
    val country: String?,
    val poBox: String?,
    val neighborhood: String?,
    val metadata: ContactSource?,
) : DataField {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, StructuredPostal.CONTENT_ITEM_TYPE, typedValues(AddressTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.FORMATTED_ADDRESS, formatted)
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.STREET, street)
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.CITY, city)
            // The state field is stored in the REGION column.
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.REGION, state)
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.POSTCODE, postalCode)
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.COUNTRY, country)
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.POBOX, poBox)
            ContactOpsBuilder.putTrimmedString(this, StructuredPostal.NEIGHBORHOOD, neighborhood)
        })
}
