// Stand-in for a Tasks-style await helper (outside library code that can't be had here): only the member this code
// calls.
package taskutil

/**
 * Waits for task results.
 */
object Tasks {
    /** Blocks until [task] has its result and returns it. */
    fun <T> await(task: Task<T>): T? {
        task.done.await()
        return task.result
    }
}
