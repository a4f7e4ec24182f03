package app.contacts.sync

/**
 * Identifies one stream's listener in [ContactsHost.listeners]; keys are equal only to themselves.
 */
class ObserverKey
