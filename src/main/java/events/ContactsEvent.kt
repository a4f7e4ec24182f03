package events

/**
 * A change in the contacts provider: the ids of contacts added, updated and removed since the
 * previous snapshot.
 */
data class ContactsEvent(
    val added: List<String>,
    val updated: List<String>,
    val removed: List<String>
)
