// Stand-in for an embedding host view's helper (outside code that can't be had here): only the member this code
// reads.
package host

/**
 * Holds the entry a host view shows.
 */
class HostHolder(val entry: HostEntry)
