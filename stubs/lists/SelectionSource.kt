// Stand-in for a media player's period queue (outside code that can't be had here): only the member this code
// calls.
package lists

/**
 * Gives the media periods now queued, playing one first.
 */
fun interface SelectionSource {
    fun items(): List<*>
}
