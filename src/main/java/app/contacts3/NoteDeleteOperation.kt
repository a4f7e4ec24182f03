/*
 * Makes a delete operation for a note's data row, using the id that
 * ContactCursorMapper.requireDataId takes from the note's metadata.
 */
package app.contacts3

import android.content.ContentProviderOperation
import fields.Note
import mapping.ContactCursorMapper

object NoteDeleteOperation : (Note) -> ContentProviderOperation {
    override fun invoke(note: Note): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(note.metadata, "note")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
