// Stand-in for a plugin messenger (outside code that can't be had here): only the member this code calls.
package messaging

import java.io.Serializable

/**
 * Sends a message on a channel, with an optional reply callback.
 */
fun interface MessageSink {
    fun send(channel: String, message: Serializable, reply: ((Any?) -> Unit)?)
}
