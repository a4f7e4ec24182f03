package stream

import events.ContactsEvent

/**
 * A stream of contact changes: observing starts and stops on request, and events go to the
 * stream's listener.
 */
interface ContactsSource {
    /** Starts observing; failures and change events are reported through [errorCallback]. */
    fun startObserving(dispatcher: Any?, errorCallback: ErrorCallback)

    /** Hands [event] on to the listener of this stream. */
    fun postEvent(event: ContactsEvent)

    /** Stops observing and drops the callback. */
    fun stopObserving()
}
