package stream

/**
 * The app side's sink of a contact stream: errors and change events, called on the main thread.
 */
interface ErrorCallback {
    /** Reports a failure with its error code. */
    fun onError(code: String, message: String?, details: Any?)

    /** Reports which contacts changed: an events.ContactsEvent. */
    fun onEvent(event: Any?)
}
