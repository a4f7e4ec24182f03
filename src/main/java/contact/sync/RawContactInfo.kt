/*
 * Value pairing nullable raw contact and source ids with an optional account.
 */
package contact.sync

import accounts.AccountInfo

data class RawContactInfo(
    val rawContactId: String?,
    val sourceId: String?,
    val account: AccountInfo?,
)
