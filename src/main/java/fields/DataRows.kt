package fields

import android.content.ContentProviderOperation
import android.content.ContentValues
import app.contacts3.ContactOpsBuilder
import builders.newDataInsert
import labels.TypeLabel
import typemap.TypeMap

/** Values holding TYPE and, for a custom type, LABEL of [type] in the codes of [typeMap]. */
internal fun typedValues(typeMap: TypeMap, type: TypeLabel): ContentValues = ContentValues().also {
    val (code, label) = typeMap.map(type.label, type.customLabel)
    ContactOpsBuilder.putTypedLabel(it, code, label.orEmpty(), 0)
}

/** The data-row insert of one field, for the raw contact given by id or by batch back-reference. */
internal fun insertRow(
    rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean, mimeType: String, values: ContentValues
): ContentProviderOperation = newDataInsert(rawContactId, rawContactBackRef, yieldAllowed, mimeType).withValues(values).build()

internal fun ContactSource?.withDataId(id: Long) = (this ?: ContactSource(null, null)).copy(dataId = id.toString())
