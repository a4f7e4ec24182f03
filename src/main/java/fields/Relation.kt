/*
 * Holds one relation of a contact, a person's name with its type, and turns it into an insert of a
 * relation data row whose type is coded through RelationTypeMap.
 */
package fields

import app.contacts3.ContactOpsBuilder
import labels.TypeLabel
import typemap.RelationTypeMap
import android.provider.ContactsContract.CommonDataKinds.Relation as RelationKind

data class Relation(val name: String, val type: TypeLabel, val metadata: ContactSource?) : DataField {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, RelationKind.CONTENT_ITEM_TYPE, typedValues(RelationTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, RelationKind.NAME, name)
        })
}
