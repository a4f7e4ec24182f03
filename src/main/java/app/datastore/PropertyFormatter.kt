package app.datastore

/**
 * Formats a key-value entry as an indented "name = value" line
 * Special handling for ByteArray values to show comma-separated bytes instead of array reference
 */
object PropertyFormatter : (Map.Entry<PreferenceKey, Any?>) -> String {
    override fun invoke(entry: Map.Entry<PreferenceKey, Any?>): String {
        val value = entry.value
        val formattedValue = when (value) {
            is ByteArray -> {
                // Show comma-separated bytes
                value.joinToString(", ")
            }

            else -> {
                value.toString()
            }
        }
        // Two-space indent. For example, bytes 1 and -2 print as "  key = 1, -2", and a null value
        // prints as "null".
        return "  ${entry.key.name} = $formattedValue"
    }
}
