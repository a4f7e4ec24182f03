// Stand-in for a transport backend (outside code that can't be had here): only the member this code calls.
package backends

import events.EventData

/**
 * A backend that adds its own data to an event before it is scheduled.
 */
fun interface BackendFactory {
    fun decorate(event: EventData): EventData
}
