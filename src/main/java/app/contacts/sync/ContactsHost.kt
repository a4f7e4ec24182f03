package app.contacts.sync

import android.os.Handler

/**
 * Holds the listeners of the contact streams by key; events reach them on [handler]'s thread.
 */
class ContactsHost(val handler: Handler) {
    val listeners = HashMap<ObserverKey, EventListener>()
}
