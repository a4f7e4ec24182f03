// Stand-in for the event context of the transport runtime (outside code that can't be had here): this code only
// passes it along.
package eventcontext

/**
 * The context an event is sent in.
 */
class EventContext
