// Stand-in for a media player's shared audio-track release executor (outside code that can't be had here): only the
// members this code uses.
package executors

import java.util.concurrent.ExecutorService

/**
 * The executor shared by pending track releases and the count of its users, both guarded by [lock].
 */
object SharedExecutor {
    val lock = Any()
    var refCount = 0
    var executor: ExecutorService? = null
}
