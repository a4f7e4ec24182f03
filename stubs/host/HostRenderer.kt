// Stand-in for an embedding host's rendering view (outside code that can't be had here): only the members this code
// uses.
package host

import android.content.Context
import android.view.View

/**
 * A view that draws the surfaces kept in [layout]; [attached] tells whether one is attached.
 */
class HostRenderer(context: Context) : View(context) {
    val layout = RenderLayout()
    var attached = false
}
