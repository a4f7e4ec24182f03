// Stand-in for a scheduled upload of the transport runtime (outside code that can't be had here): only what this
// code passes.
package runtime

import events.EventData
import events.EventRecord

/**
 * One event waiting to be sent: the runtime, its record, the backend-decorated event and the attempt number.
 */
class ScheduleJob(
    val runtime: TransportRuntime,
    val record: EventRecord,
    val event: EventData,
    val attempt: Int
)
