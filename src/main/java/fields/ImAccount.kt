/*
 * Defines an instant-messaging account field whose insert puts the username in Im.DATA, with type
 * and label mapped through ImTypeMap.
 */
package fields

import android.provider.ContactsContract.CommonDataKinds.Im
import app.contacts3.ContactOpsBuilder
import labels.TypeLabel
import typemap.ImTypeMap

data class ImAccount(val username: String, val type: TypeLabel, val metadata: ContactSource?) : DataField {
    /**
     * Returns a copy whose metadata carries the given id, creating a ContactSource when there is
     * none.
     */
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, Im.CONTENT_ITEM_TYPE, typedValues(ImTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, Im.DATA, username)
        })
}
