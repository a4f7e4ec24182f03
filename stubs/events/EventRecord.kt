// Stand-in for an event record of the transport runtime (outside code that can't be had here): only the members
// this code calls.
package events

/**
 * An event to send, addressed to the backend named [backendName].
 */
class EventRecord(val backendName: String)
