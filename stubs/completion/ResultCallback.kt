// Stand-in for a plugin message-reply callback (outside code that can't be had here): only the members this code
// calls.
package completion

/**
 * Receives either a result or an error.
 */
interface ResultCallback<T> {
    fun success(result: T?)
    fun error(error: Exception)
}
