// Stand-in for androidx.core's activity permission helper under a shrunk name (outside code that can't be had
// here): only the member this code calls.
package permissions

import android.app.Activity

/**
 * Asks an activity for permissions.
 */
object ContactMapper {
    /** Requests [permissions] from the user; the answer comes back under [requestCode]. */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
