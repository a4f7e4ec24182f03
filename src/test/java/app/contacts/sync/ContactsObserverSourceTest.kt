/*
 * Drives a contacts change observer against Robolectric's contacts provider: the permission check,
 * registration on the content resolver, debounced refreshes that report changes as ContactsEvent
 * lists, and teardown. Events and errors are collected through a single ErrorCallback. Refreshes
 * run on a separate single-thread executor, so await pumps the main looper and sleeps in 10 ms
 * steps until enough events have arrived. Further tests cover the lower-level state, observer and
 * refresh-task pieces, delivery to one keyed listener through a Handler, and caching of media
 * source factories by content type.
 */
package app.contacts.sync

import android.Manifest.permission.READ_CONTACTS
import android.content.ContentUris
import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.*
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import content.ContactsContentObserver
import events.ContactsEvent
import events.EventSource
import host.ContactsContext
import java.util.concurrent.Executors
import media.MediaSourceFactoryRegistry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import providers.ContactsProvider
import refresh.ContactsObserverState
import refresh.ObserverRefreshTask
import stream.ErrorCallback

@RunWith(RobolectricTestRunner::class)
class ContactsObserverSourceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val executor = Executors.newSingleThreadExecutor()
    private val events = mutableListOf<ContactsEvent>()
    private val errors = mutableListOf<String>()
    /**
     * onError records the code and message joined together; onEvent casts its argument, so any
     * event that is not a ContactsEvent fails the test with a ClassCastException.
     */
    private val callback = object : ErrorCallback {
        override fun onError(code: String, message: String?, details: Any?) { errors += "$code: $message" }
        override fun onEvent(event: Any?) { events += event as ContactsEvent }
    }

    /**
     * Registers the provider under the contacts authority, so resolver calls on the RawContacts
     * and Data URIs reach it.
     */
    init { Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts") }

    /**
     * Returns the new raw contact id, parsed from the URI of the inserted row.
     */
    private fun insert() = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)

    /**
     * Polls up to rounds times, about 10 ms each (3 s by default), and returns as soon as n events
     * are seen; if they never arrive it simply ends and lets the assertion report the mismatch.
     */
    private fun await(n: Int, rounds: Int = 300) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (events.size >= n) return
        Thread.sleep(10)
    }

    private fun observers() = shadowOf(resolver).getContentObservers(Contacts.CONTENT_URI)

    @Test
    fun withoutPermissionReportsErrorAndRegistersNothing() {
        // READ_CONTACTS is not granted here, so start must report permission_denied and register
        // nothing.
        ContactsObserverSource(app, executor, true).startObserving(null, callback)
        assertEquals(listOf("permission_denied: Contacts permission is required"), errors)
        assertTrue(observers().isEmpty())
    }

    @Test
    fun changesAreDebouncedIntoEventsAfterInitialLoad() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val old = insert()
        val source = ContactsObserverSource(app, executor, true)
        source.startObserving(null, callback)
        // Waiting on an empty task queued behind the start work makes sure it has finished before
        // the inserts, so the inserts are seen as changes.
        executor.submit {}.get()
        val a = insert(); val b = insert()
        await(1)
        // Both inserts fall into one refresh and arrive as a single event, with both ids in the
        // first list.
        assertEquals(listOf(ContactsEvent(listOf("$a", "$b"), emptyList(), emptyList())), events)

        Thread.sleep(5)
        resolver.insert(Data.CONTENT_URI, ContentValues().apply { put(Data.RAW_CONTACT_ID, a) })
        resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, old), null, null)
        await(2)
        // A new data row on a puts a in the second list, and deleting old puts old in the third,
        // all within one event.
        assertEquals(ContactsEvent(emptyList(), listOf("$a"), listOf("$old")), events[1])
        source.stopObserving()
    }

    @Test
    fun changeReschedulesAndStoppedRefreshDoesNothing() {
        val state = ContactsObserverState(app, executor, null, Executors.newSingleThreadScheduledExecutor(), false, callback)
        val observer = ContactsContentObserver(state, null, 1)
        // The first change schedules a refresh and keeps its future in refreshFuture.
        observer.onChange(false)
        val pending = state.refreshFuture!!
        // A second change cancels that pending refresh and schedules a fresh one, so a burst of
        // changes collapses into one refresh.
        observer.onChange(false)
        assertTrue(pending.isCancelled && !state.refreshFuture!!.isCancelled)
        // With the callback cleared, the task behaves as stopped and must leave snapshot null.
        state.errorCallback = null
        ObserverRefreshTask(state, 1).run()
        assertNull(state.snapshot)
    }

    @Test
    fun stopCancelsPendingRefreshAndUnregisters() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val source = ContactsObserverSource(app, executor, false)
        source.startObserving(null, callback)
        // Starting twice still leaves exactly one observer registered.
        source.startObserving(null, callback)
        assertEquals(1, observers().size)
        insert()
        // Idling delivers the change to the observer, which schedules a refresh that stopObserving
        // must cancel.
        shadowOf(Looper.getMainLooper()).idle()
        source.stopObserving()
        // 30 rounds, about 300 ms, give any refresh that escaped cancellation time to show up.
        await(1, rounds = 30)
        assertTrue(events.isEmpty())
        assertTrue(observers().isEmpty())
    }

    @Test
    fun hostFormPostsOnlyToItsKeysListener() {
        val host = ContactsHost(Handler(Looper.getMainLooper()))
        val key = ObserverKey()
        val got = mutableListOf<Any>()
        host.listeners[key] = EventListener { got += it }
        host.listeners[ObserverKey()] = EventListener { got += "other" }
        val event = ContactsEvent(listOf("1"), emptyList(), emptyList())
        // postEvent goes through the host's Handler, so nothing arrives until the main looper
        // runs, and then only the listener stored under key receives the event.
        ContactsObserverSource(host, config.ContactsConfig(), key).postEvent(event)
        assertTrue(got.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(event), got)
    }

    @Test
    fun mediaSourceFactoriesAreCachedPerContentType() {
        val registry = MediaSourceFactoryRegistry()
        val source = ContactsObserverSource(ContactsContext(registry), EventSource())
        // Content type 0 yields a DASH factory supplier, and asking again returns the same cached
        // instance.
        val dash = source.createMediaSourceFactory(0)!!
        assertSame(dash, source.createMediaSourceFactory(0))
        assertSame(registry, (dash.get() as DashMediaSource.Factory).registry)
        assertTrue(source.createMediaSourceFactory(3)!!.get() is RtspMediaSource.Factory)
        // Type 4 gives a progressive factory whose resolver is the source itself.
        assertSame(source, (source.createMediaSourceFactory(4)!!.get() as ProgressiveMediaSource.Factory).resolver)
        // An unmapped type such as 7 throws, with the type named in the message.
        val e = assertThrows(IllegalArgumentException::class.java) { source.createMediaSourceFactory(7) }
        assertEquals("Unrecognized contentType: 7", e.message)
    }
}
