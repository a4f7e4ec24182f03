// Stand-in for an embedding host's surface cache (outside code that can't be had here): only the member this code
// uses.
package host

import android.view.Surface

/**
 * Surfaces kept by event id.
 */
class RenderCache {
    val states = HashMap<Long, Surface>()
}
