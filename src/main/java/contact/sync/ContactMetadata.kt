/*
 * Value holding a set of property names and an untyped account list.
 */
package contact.sync

data class ContactMetadata(
    val properties: Set<String>,
    val accounts: List<*>,
)
