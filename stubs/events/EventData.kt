// Stand-in for the internal event of the transport runtime (outside code that can't be had here): only what this
// code passes.
package events

/**
 * The event a backend decorates before it is scheduled.
 */
class EventData
