package util

/**
 * Orders contact fields for output.
 */
object ContactSorter {
    /** A stable ascending sort by [selector]; null keys come first. */
    fun <T> sortBy(items: List<T>, selector: (T) -> Comparable<*>?): List<T> = items.sortedWith(compareBy(selector))
}
