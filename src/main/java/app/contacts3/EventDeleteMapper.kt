/*
 * Turns an event into a delete operation for its contacts data row, using the row id that
 * ContactCursorMapper requires from the metadata.
 */
package app.contacts3

import fields.Event
import mapping.ContactCursorMapper
import android.content.ContentProviderOperation
import kotlin.Function1

object EventDeleteMapper : Function1<Event, ContentProviderOperation> {
    override fun invoke(event: Event): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(event.metadata, "event")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
