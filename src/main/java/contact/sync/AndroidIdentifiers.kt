/*
 * Pairs a nullable lookup key with a non-null, untyped raw contact list.
 */
package contact.sync

data class AndroidIdentifiers(
    val lookupKey: String?,
    val rawContacts: List<Any>,
)
