/*
 * Turns a note into an update of its ContactsContract.Data row, matched by the _ID taken from
 * metadata, and writes only the NOTE column.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.Note

object NoteUpdateOperation : (Note) -> ContentProviderOperation {
    override fun invoke(note: Note): ContentProviderOperation {
        // Null metadata, a null dataId or a non-numeric one such as "12a" all give null here, so
        // checkNotNull throws IllegalStateException before any operation is built.
        val dataId = checkNotNull(note.metadata?.dataId?.toLongOrNull()) {
            "Cannot update note without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                withValue(ContactsContract.CommonDataKinds.Note.NOTE, note.note)
            }
            .build()
    }
}
