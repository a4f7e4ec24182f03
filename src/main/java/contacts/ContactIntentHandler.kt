package contacts

/**
 * Starts a contacts activity for a result and waits for it under [requestCode].
 */
class ContactIntentHandler(val requestCode: Int)
