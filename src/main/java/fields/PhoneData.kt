/*
 * Holds one phone number of a contact and turns it into two forms: a map for JSON and an insert of
 * a phone data row. toJson writes only the values that are set. toOperation codes the type through
 * PhoneTypeMap and writes the number parts as trimmed strings.
 */
package fields

import android.provider.ContactsContract.CommonDataKinds.Phone
import app.contacts3.ContactOpsBuilder
import contact.sync.JsonMapperFunction
import labels.TypeLabel
import typemap.PhoneTypeMap

/**
 * Only number is required; a phone built without a type counts as "mobile".
 */
data class PhoneData(
    val number: String,
    val normalizedNumber: String? = null,
    val isPrimary: Boolean? = null,
    val type: TypeLabel = TypeLabel("mobile"),
    val metadata: ContactSource? = null,
) : DataField {
    /** Read back by ContactJsonConverters(28); absent optional values are left out. */
    fun toJson(): Map<String, Any?> = buildMap {
        put("number", number)
        normalizedNumber?.let { put("normalizedNumber", it) }
        isPrimary?.let { put("isPrimary", it) }
        put("label", type.label())
        metadata?.let { put("metadata", JsonMapperFunction(10)(it)) }
    }

    /**
     * Gives a copy whose metadata comes from metadata.withDataId(id); every other field is kept.
     */
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, Phone.CONTENT_ITEM_TYPE, typedValues(PhoneTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, Phone.NUMBER, number)
            ContactOpsBuilder.putTrimmedString(this, Phone.NORMALIZED_NUMBER, normalizedNumber)
            // Only true writes IS_PRIMARY = 1; false and null both leave the column out.
            if (isPrimary == true) put(Phone.IS_PRIMARY, 1)
        })
}
