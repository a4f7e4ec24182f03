package calls

/**
 * One method call from the app side: the method name and its arguments, usually a map.
 */
class CallRequest(val method: String, val arguments: Any?) {
    /** Null when the arguments are not a map or hold no such key. */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)

    operator fun get(key: String): Any? = argument(key)
}
