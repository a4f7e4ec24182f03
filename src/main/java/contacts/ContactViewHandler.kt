package contacts

/**
 * Opens a contact for editing and waits for the result under [requestCode].
 */
class ContactViewHandler(val requestCode: Int)
