package accounts

/**
 * A device account, type first, then name.
 */
data class AccountInfo(val type: String, val name: String) {
    fun toJson(): Map<String, Any?> = mapOf("type" to type, "name" to name)

    /** One string per account, as the contact metadata lists it. */
    fun key(): String = "$type/$name"
}
