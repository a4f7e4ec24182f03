// Stand-in for an embedding host view (outside code that can't be had here): only the member this code reads.
package host

/**
 * A host view; [holder] keeps its current entry.
 */
class HostView(val holder: HostHolder)
