package labels

/**
 * A data row's type key (e.g. "mobile", "home", or "custom") and, for a custom type, its label.
 */
data class TypeLabel(val label: String, val customLabel: String? = null) {
    /** The label as written to JSON: the custom text for a custom type, else the type key. */
    fun label(): String = if (label == "custom") customLabel ?: label else label
}
