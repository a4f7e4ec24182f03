// Stand-in for a media player's analytics period-queue tracker (outside code that can't be had here): only the
// members this code uses.
package queue

import analytics.SessionPlayer
import lists.ListFactory
import periods.PeriodInfo
import selection.Selection

/**
 * The queue of media periods and which of them plays, is read and is the player's current one.
 */
class SessionController {
    var queue: Any? = null
    var firstItem: Any? = null
    var selectedItem: Any? = null
    var currentItem: Selection? = null
    val period: Any? = PeriodInfo()
    var timeline: List<Any?> = emptyList()

    /** Takes the player's latest timeline. */
    fun refresh(timeline: List<Any?>) {
        this.timeline = timeline
    }

    companion object {
        /**
         * The queue item on the player's current period; with an empty queue, [firstItem] if it is on that period.
         * [period] is scratch space for ad lookups, which are not modelled here.
         */
        fun findCurrentItem(player: SessionPlayer, queue: ListFactory?, firstItem: Selection?, period: PeriodInfo?): Selection? {
            val uid = player.snapshot().getOrNull(player.currentPeriodIndex)
            if (!queue.isNullOrEmpty()) return queue.firstOrNull { (it as Selection).periodUid == uid } as Selection?
            return firstItem?.takeIf { it.periodUid == uid }
        }
    }
}
