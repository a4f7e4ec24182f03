// Stand-in for an embedding host's surface event (outside code that can't be had here): only the members this code
// calls.
package host

import android.view.Surface

/**
 * A surface, or none, made for the render target [id].
 */
class RenderEvent(private val id: Long, private val surface: Surface?) {
    fun id(): Long = id

    fun surface(): Surface? = surface
}
