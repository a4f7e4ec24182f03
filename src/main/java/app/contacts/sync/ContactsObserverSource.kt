/*
 * Watches the contacts provider for changes and hands events to a host's listeners through a
 * handler, and builds media source factories chosen by an integer content type, caching them.
 * Fields are typed Any, and each constructor fills them differently, so every method casts each
 * field to the type that one constructor stored. startObserving keeps the running session in a
 * ContactsObserverState and stores it in owner. stopObserving reads that state to cancel work,
 * unregister the observer and shut down the scheduler. Factory creation needs the map and registry
 * set by the ContactsContext constructor.
 */
package app.contacts.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import media.ContentTypeResolver
import media.MediaSourceFactoryRegistry
import stream.ContactsSource
import stream.ErrorCallback
import dispatch.EventDispatchTask
import content.ContactsContentObserver
import refresh.ObserverRefreshTask
import refresh.ContactsObserverState
import events.ContactsEvent
import events.EventSource
import config.ContactsConfig
import host.ContactsContext
import factories.MediaSourceFactory
import sources.MediaSourceBase
import sources.ContentTypeFactory
import adapter.RtspFactoryAdapter

/**
 * Observes contact changes for a stream, posts events to the host's listeners and creates
 * media source factories per content type.
 */
class ContactsObserverSource        : ContentTypeResolver, ContactsSource {
  /**
   * Holds the ContactsHost, the EventSource, or the running session's ContactsObserverState,
   * depending on constructor and session; postEvent and notifyListener cast it to ContactsHost,
   * while stopObserving casts it to the state.
   */
  private var owner: Any? = null
  private var context: Any? = null
  private var handler: Any? = null
  /**
   * Either the registry from ContactsContext, read by createMediaSourceFactory, or the scheduler
   * that startObserving makes for each session.
   */
  private var scheduler: Any? = null

  /**
   * When true, startObserving queues a refresh task at once if the new state has no snapshot.
   */
  private var initialLoad = false

  /**
   * Either the ExecutorService that runs refresh tasks, the ObserverKey used by notifyListener, or
   * the factory cache, depending on the constructor.
   */
  private var executor: Any? = null
    constructor(owner: ContactsHost, config: ContactsConfig, key: ObserverKey) : super() {
        this.owner = Objects.requireNonNull(owner)
        handler = null
        scheduler = null
        initialLoad = false
        context = config
        // The key is kept here so notifyListener can look up this source's listener.
        executor = key
    }

    constructor(context: Context, executor: ExecutorService, initialLoad: Boolean) {
        this.context = context
        this.executor = executor
        this.initialLoad = initialLoad
        // Handler on the main looper, so the state and the content observer post their work to the
        // main thread.
        handler = Handler(Looper.getMainLooper())
    }

    constructor(context: ContactsContext, eventSource: EventSource) {
        this.context = context
        owner = eventSource
        // Empty cache that createMediaSourceFactory fills, one factory per content type.
        executor = HashMap<Int, MediaSourceFactory?>()
        scheduler = context.registry
        handler = HashMap<Any, Any>()
        initialLoad = true
    }

    override fun startObserving(dispatcher: Any?, errorCallback: ErrorCallback) {
        val ctx = context as Context
        // Without READ_CONTACTS the error callback gets "permission_denied" and the method returns
        // before stopObserving, so a session already running keeps running.
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            errorCallback.onError(
                "permission_denied",
                "Contacts permission is required", null
            )
            return
        }

        // A session already started is stopped first, so its observer is unregistered and its
        // scheduler shut down before this session's are made.
        stopObserving()
        // A new scheduler is made for every session because stopObserving shuts down the old one,
        // and a shut-down executor rejects new tasks.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        val h = handler as Handler?
        val state = ContactsObserverState(
            ctx, executor as ExecutorService, h, scheduler as ScheduledExecutorService,
            initialLoad, errorCallback
        )

        if (initialLoad) {
            if (state.snapshot == null) {
                (executor as ExecutorService).execute(ObserverRefreshTask(state, 0))
            }
        }

        // Registered with notifyForDescendants true, so changes to URIs below Contacts.CONTENT_URI
        // also reach the observer.
        val observer = ContactsContentObserver(state, h, 1)
        ctx.contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI, true, observer
        )
        // Kept on the state so stopObserving can unregister this exact observer instance.
        state.observer = observer
        // store state so stopObserving can access; we reuse the `owner` field
        owner = state
    }

    override fun postEvent(event: ContactsEvent) {
        val h = (owner as ContactsHost).handler
        // Posting runs EventDispatchTask on the host handler's thread, not on the caller's thread.
        h.post(EventDispatchTask(this, event))
    }

    fun createMediaSourceFactory(contentType: Int): MediaSourceFactory? {
        val cache = executor as HashMap<Int, MediaSourceFactory?>
        val existing: MediaSourceFactory? = cache.get(contentType)
        // A second call with the same type returns the cached instance; for example, two calls
        // with 2 give the same HLS factory.
        if (existing != null) {
            return existing
        }

        val registry = scheduler as MediaSourceFactoryRegistry

        // Content types 0 to 3 map to the DASH, SmoothStreaming, HLS and RTSP factories
        val factory : MediaSourceFactory = when (contentType) {
            0 ->
                ContentTypeFactory(
                    DashMediaSource.Factory::class.java.asSubclass(MediaSourceBase::class.java), registry,
                    0
                )

            1 -> ContentTypeFactory(
                SsMediaSource.Factory::class.java.asSubclass(MediaSourceBase::class.java), registry,
                1
            )

            2 -> ContentTypeFactory(
                HlsMediaSource.Factory::class.java.asSubclass(MediaSourceBase::class.java), registry,
                2
            )

            // The RTSP entry is built by an adapter that is not given the registry.
            3 -> RtspFactoryAdapter(
                2,
                RtspMediaSource.Factory::class.java.asSubclass(MediaSourceBase::class.java)
            )

            // Type 4 passes this object, a ContentTypeResolver, in place of a factory class.
            4 -> ContentTypeFactory(
                this,
                registry,
                3
            )

            else -> throw IllegalArgumentException("Unrecognized contentType: $contentType")
        }
        // Only factories that were built get cached; an unknown type throws before this line and
        // leaves the cache unchanged.
        cache[contentType] = factory
        return factory
    }


    fun notifyListener(event: ContactsEvent) {
        val dispatcher = owner as ContactsHost
        val listener = dispatcher.listeners.get(executor as ObserverKey)
        // With no listener under this key, the event is dropped without notice.
        if (listener != null) {
            listener.onEvent(event)
        }
    }

    override fun stopObserving() {
        val state = owner as ContactsObserverState?
        if (state != null) {
            val future = state.refreshFuture
            if (future != null) {
                // cancel(false) does not interrupt a refresh that is already running; it only
                // stops one that has not started.
                future.cancel(false)
            }
            state.refreshFuture = null

            val observer = state.observer as ContactsContentObserver?
            if (observer != null) {
                state.context.getContentResolver()
                    .unregisterContentObserver(observer)
            }
            state.observer = null
            state.errorCallback = null
            // Clearing the callback and snapshot means a later start with initialLoad true begins
            // from a new state and queues a fresh refresh.
            state.snapshot = null
        }
        owner = null

        val sched = scheduler as ScheduledExecutorService?
        if (sched != null) sched.shutdown()
        scheduler = null
    }
}
