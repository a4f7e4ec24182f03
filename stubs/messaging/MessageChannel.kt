// Stand-in for a plugin message channel (outside code that can't be had here): only the member this code reads.
package messaging

/**
 * A named channel; messages go out through [sink] while one is attached.
 */
class MessageChannel(val sink: MessageSink?)
