package app.contacts.sync

import events.ContactsEvent

/**
 * Receives the contact events of the stream it is registered for.
 */
fun interface EventListener {
    fun onEvent(event: ContactsEvent)
}
