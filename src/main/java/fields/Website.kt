/*
 * Holds one website of a contact and turns it into an insert of a website data row, with its type
 * coded through WebsiteTypeMap and the URL written as a trimmed string.
 */
package fields

import app.contacts3.ContactOpsBuilder
import labels.TypeLabel
import typemap.WebsiteTypeMap
import android.provider.ContactsContract.CommonDataKinds.Website as WebsiteKind

data class Website(val url: String, val type: TypeLabel, val metadata: ContactSource?) : DataField {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, WebsiteKind.CONTENT_ITEM_TYPE, typedValues(WebsiteTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, WebsiteKind.URL, url)
        })
}
