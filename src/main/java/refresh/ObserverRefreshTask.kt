package refresh

import android.provider.ContactsContract.Contacts
import events.ContactsEvent

/**
 * Reads the contacts snapshot. Kind 0 (the initial load) only stores it; other kinds compare it
 * with the previous one (none counts as empty) and, when something changed, post an event to the
 * callback on the handler's thread. A stopped session does nothing.
 */
class ObserverRefreshTask(val state: ContactsObserverState, val kind: Int) : Runnable {
    override fun run() {
        if (state.errorCallback == null) return
        val current = HashMap<String, Long>()
        state.context.contentResolver.query(
            Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
            null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) current[cursor.getString(0)] = cursor.getLong(1)
        }
        val previous = state.snapshot ?: emptyMap()
        state.snapshot = current
        if (kind == 0) return

        val event = ContactsEvent(
            current.keys.filter { it !in previous },
            current.keys.filter { it in previous && previous[it] != current[it] },
            previous.keys.filter { it !in current }
        )
        if (event.added.isEmpty() && event.updated.isEmpty() && event.removed.isEmpty()) return
        state.handler?.post { state.errorCallback?.onEvent(event) }
    }
}
