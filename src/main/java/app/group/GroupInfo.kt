package app.group

import accounts.AccountInfo

/**
 * A contact group; contactCount is null when it was not counted.
 */
data class GroupInfo(val id: String, val title: String, val account: AccountInfo?, val contactCount: Int?) {
    fun toMap(): Map<String, Any?> =
        mapOf("id" to id, "title" to title, "account" to account?.toJson(), "contactCount" to contactCount)
}
