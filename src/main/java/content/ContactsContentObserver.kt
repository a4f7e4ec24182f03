package content

import android.database.ContentObserver
import android.os.Handler
import java.util.concurrent.TimeUnit
import refresh.ContactsObserverState
import refresh.ObserverRefreshTask

/**
 * Debounces contact changes: each change cancels the pending refresh and schedules a new one
 * [DELAY_MS] later, which runs an [ObserverRefreshTask] of [kind] on the session's executor.
 */
class ContactsContentObserver(
    val state: ContactsObserverState,
    handler: Handler?,
    val kind: Int
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        if (state.errorCallback == null) return
        state.refreshFuture?.cancel(false)
        state.refreshFuture = state.scheduler.schedule(
            { state.executor.execute(ObserverRefreshTask(state, kind)) }, DELAY_MS, TimeUnit.MILLISECONDS
        )
    }

    companion object {
        /** How long changes are gathered before one refresh. */
        const val DELAY_MS = 100L
    }
}
