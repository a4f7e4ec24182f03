/*
 * Builds one update operation for an event Data row, selected by the id from the event metadata.
 * It sets the start date to the value returned by eventDate and adds the type columns mapped
 * through EventTypeMap.
 */
package app.contacts3

import typemap.EventTypeMap
import fields.Event
import builders.withTypeLabel
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import kotlin.Function1

object EventUpdateMapper : Function1<Event, ContentProviderOperation> {
    override fun invoke(event: Event): ContentProviderOperation {
        val typeLabel = EventTypeMap.map(event.type.label, event.type.customLabel)
        // When there is no numeric id, this throws IllegalStateException before eventDate is ever
        // called.
        val dataId = event.metadata?.dataId?.toLongOrNull()
            ?: throw IllegalStateException("Cannot update event without dataId in metadata")

        val date = event.eventDate()

        val builder = ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, date)

        builder.withTypeLabel(typeLabel)
        return builder.build()
    }
}
