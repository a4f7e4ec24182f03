// Stand-in for the transport scheduler (outside code that can't be had here): only the member this code calls.
package scheduling

import java.util.concurrent.ConcurrentLinkedQueue
import runtime.ScheduleJob

/**
 * Keeps scheduled jobs in order until they are sent.
 */
class SchedulerExecutor {
    val queue = ConcurrentLinkedQueue<ScheduleJob>()

    /** Adds [job] to the end of the queue. */
    fun enqueue(job: ScheduleJob) {
        queue.add(job)
    }
}
