// Stand-in for the transport runtime of an event-upload library (outside code that can't be had here): only the
// members this code calls.
package runtime

import backends.BackendFactory
import java.util.logging.Logger
import scheduling.SchedulerExecutor

/**
 * Sends events to the backend named in each record, through [scheduler].
 */
class TransportRuntime(
    val backendRegistry: Map<String, BackendFactory>,
    val scheduler: SchedulerExecutor
) {
    companion object {
        val LOGGER: Logger = Logger.getLogger(TransportRuntime::class.java.name)
    }
}
