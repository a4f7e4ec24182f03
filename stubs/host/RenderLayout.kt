// Stand-in for an embedding host's render layout (outside code that can't be had here): only the member this code
// reads.
package host

/**
 * The layout of a renderer, with its surface [cache].
 */
class RenderLayout {
    val cache = RenderCache()
}
