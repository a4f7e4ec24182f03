package app.contacts3

import model.Event
import mappers.ContactCursorMapper
import android.content.ContentProviderOperation
import kotlin.jvm.functions.Function1

object EventDeleteMapper : Function1<Event, ContentProviderOperation> {
    override fun invoke(event: Event): ContentProviderOperation {
        // The delete is built from the event's source metadata, with "event" as the kind name.
        val raw = ContactCursorMapper.requireValue(event.source, "event")
        return ContactCursorMapper.deleteOperation(raw)
    }
}
