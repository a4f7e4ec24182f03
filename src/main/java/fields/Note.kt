/*
 * Defines a note field, stored as one Note data row that holds the text in NOTE.
 */
package fields

import android.content.ContentValues
import app.contacts3.ContactOpsBuilder
import android.provider.ContactsContract.CommonDataKinds.Note as NoteKind

data class Note(val note: String, val metadata: ContactSource?) : DataField {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    /**
     * Notes carry no type, so the values start empty rather than from typedValues.
     */
    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, NoteKind.CONTENT_ITEM_TYPE, ContentValues().apply {
            ContactOpsBuilder.putTrimmedString(this, NoteKind.NOTE, note)
        })
}
