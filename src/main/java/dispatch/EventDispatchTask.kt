package dispatch

import app.contacts.sync.ContactsObserverSource
import events.ContactsEvent

/**
 * Hands [event] to [source]'s listener on the thread that runs this task.
 */
class EventDispatchTask(val source: ContactsObserverSource, val event: ContactsEvent) : Runnable {
    override fun run() = source.notifyListener(event)
}
