// Stand-in for an immutable-list library class (outside code that can't be had here): only the member this code
// calls.
package lists

/**
 * A list that can't be changed after it is made.
 */
class ListFactory private constructor(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size: Int get() = items.size

    override fun get(index: Int): Any? = items[index]

    companion object {
        /** An unchangeable copy of [items]. */
        fun copyOf(items: Collection<*>): ListFactory = ListFactory(ArrayList(items))
    }
}
