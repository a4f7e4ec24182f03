// Stand-in for the quick-actions plugin's holder (outside code that can't be had here): only the member this code
// reads.
package quickactions

import android.content.Context

/**
 * Holds the context shortcuts are set in.
 */
class QuickActions(val context: Context?)
