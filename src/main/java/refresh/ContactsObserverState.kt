package refresh

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import stream.ErrorCallback

/**
 * One observing session: where refreshes run, the last contacts snapshot (contact id to last
 * update time) and the callback. A null [errorCallback] means the session has stopped.
 */
class ContactsObserverState(
    val context: Context,
    val executor: ExecutorService,
    val handler: Handler?,
    val scheduler: ScheduledExecutorService,
    val initialLoad: Boolean,
    errorCallback: ErrorCallback
) {
    @Volatile
    var errorCallback: ErrorCallback? = errorCallback

    @Volatile
    var snapshot: Map<String, Long>? = null

    @Volatile
    var observer: ContentObserver? = null

    @Volatile
    var refreshFuture: ScheduledFuture<*>? = null
}
