// Stand-in for an embedding host entry (outside code that can't be had here): only the members this code uses.
package host

/**
 * A labelled entry drawn by [renderer].
 */
class HostEntry(var label: String?, val renderer: HostRenderer)
