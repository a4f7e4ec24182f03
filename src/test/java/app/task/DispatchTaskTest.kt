/*
 * Checks that DispatchTask runs the job picked by its int kind on the three objects it is given.
 * Each test builds the objects one kind expects, runs the task once on the test thread and checks
 * the side effect on those objects. Callback results are gathered by Recorder or by plain lists.
 * Kind 15 works with SharedExecutor's static executor and reference count. The last test covers a
 * kind with no dedicated job, where the task sends through a message sink when one exists.
 */
package app.task

import analytics.ProjectSession
import analytics.SessionPlayer
import analytics.SessionState
import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.DefaultSpecialEffectsController.AnimationEffect
import androidx.fragment.app.DefaultSpecialEffectsController.AnimationInfo
import androidx.fragment.app.SpecialEffectsController.Operation
import completion.ResultCallback
import contacts.ContactIntentHandler
import contacts.ContactViewHandler
import datacollection.DataCollectionConfig
import eventcontext.EventContext
import events.EventData
import events.EventRecord
import executors.SharedExecutor
import firebaseapp.AppOptions
import firebaseapp.FirebaseAppData
import firebasecore.FirebaseAppBuilder
import host.*
import java.util.concurrent.Executors
import java.util.function.Supplier
import java.util.logging.LogRecord
import lists.SelectionSource
import messaging.MessageChannel
import messaging.MessageSink
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import queue.SessionController
import quickactions.QuickActions
import requests.PermissionRequest
import runtime.TransportRuntime
import scheduling.SchedulerExecutor
import selection.Selection

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DispatchTaskTest {
    /**
     * Defined as a getter, so each use reads the current Robolectric application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Keeps every success and every error in arrival order, so a test can check how many of each
     * arrived.
     */
    private class Recorder<T> : ResultCallback<T> {
        val results = ArrayList<T?>()
        val errors = ArrayList<Exception>()
        override fun success(result: T?) { results += result }
        override fun error(error: Exception) { errors += error }
    }

    @Test
    fun kind1SchedulesOnTheBackendAndLogsAnUnknownOne() {
        val decorated = EventData()
        // Backend "cct" decorates every event into `decorated`, so the scheduled job can be
        // checked by identity.
        val runtime = TransportRuntime(mapOf("cct" to backends.BackendFactory { decorated }), SchedulerExecutor())
        val logged = ArrayList<String>()
        // Captures the runtime logger's messages, showing that an unregistered backend is logged
        // rather than thrown.
        TransportRuntime.LOGGER.addHandler(object : java.util.logging.Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val record = EventRecord("cct")
        DispatchTask(runtime, record, EventContext(), EventData()).run()
        DispatchTask(runtime, EventRecord("none"), EventContext(), EventData()).run()
        // `single()` also proves that the run for backend "none" scheduled no job.
        val job = runtime.scheduler.queue.single()
        assertSame(record, job.record)
        assertSame(decorated, job.event)
        assertEquals(listOf("Transport backend 'none' is not registered"), logged)
    }

    @Test
    fun kind5DescribesTheAppOrReportsANullName() {
        val cb = Recorder<FirebaseAppBuilder>()
        // The named app and the null-named app share one Recorder, so one success and one error
        // are expected.
        for (name in listOf("app", null)) {
            val data = FirebaseAppData(name, AppOptions("key", "id", null), Supplier { DataCollectionConfig(true) })
            DispatchTask(null, data, cb, 5).run()
        }
        val response = cb.results.single()!!
        assertEquals("app", response.name)
        // The options reach the reply as a map with the API key under "apiKey"; the collection
        // flag comes from the supplier's config.
        assertEquals("key", response.options!!["apiKey"])
        assertEquals(true, response.isAutomaticDataCollectionEnabled)
        assertEquals(emptyMap<Any?, Any?>(), response.pluginConstants)
        assertEquals("Nonnull field \"name\" is null.", cb.errors.single().message)
    }

    @Test
    fun kind6SetsAndReadsBackAutoInit() {
        val cb = Recorder<Map<String, Any>>()
        // The reply holds the auto-init flag as read back after setting it to false.
        DispatchTask(null, mapOf("enabled" to false), cb, 6).run()
        assertEquals(mapOf("isAutoInitEnabled" to false), cb.results.single())
    }

    @Test
    fun kind7SetsShortcutsOrReportsFailure() {
        val outcomes = ArrayList<Result<Unit>>()
        val cb: (Result<Unit>) -> Unit = { outcomes += it }
        val wrapper = QuickActions(context)
        // The item with a type becomes a dynamic shortcut whose id is that type; the item without
        // a type fails through the callback, and the earlier shortcut stays.
        DispatchTask(wrapper, arrayListOf(mapOf("type" to "new", "localizedTitle" to "New")), cb, 7).run()
        DispatchTask(wrapper, arrayListOf(mapOf("localizedTitle" to "No type")), cb, 7).run()
        val ids = context.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.map { it.id }
        assertEquals(listOf("new"), ids)
        assertTrue(outcomes[0].isSuccess)
        assertEquals("Exception thrown when setting dynamic shortcuts", outcomes[1].exceptionOrNull()!!.message)
    }

    @Test
    fun kind8CompletesTheAnimationEffect() {
        val operation = Operation()
        val effect = AnimationEffect(AnimationInfo(operation))
        // The operation holds the effect until kind 8 completes it, which removes it from the
        // list.
        operation.effects += effect
        DispatchTask(FrameLayout(context), View(context), effect, 8).run()
        assertTrue(operation.effects.isEmpty())
    }

    @Test
    fun kinds9And10And14StartForResultAndRequestPermissions() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shadow = shadowOf(activity)
        val pick = Intent(Intent.ACTION_PICK)
        DispatchTask(activity, pick, ContactIntentHandler(7), 9).run()
        val started = shadow.nextStartedActivityForResult
        // Kind 9 starts the same intent object, with the handler's request code 7.
        assertSame(pick, started.intent)
        assertEquals(7, started.requestCode)
        val uri = Uri.parse("content://com.android.contacts/contacts/1")
        DispatchTask(activity, uri, ContactViewHandler(8), 10).run()
        val edit = shadow.nextStartedActivityForResult
        // Kind 10 builds an ACTION_EDIT intent on the contact URI, with request code 8.
        assertEquals(Intent.ACTION_EDIT, edit.intent.action)
        assertEquals(uri, edit.intent.data)
        assertEquals(8, edit.requestCode)
        val perms = arrayOf("android.permission.READ_CONTACTS")
        DispatchTask(activity, perms, PermissionRequest(9), 14).run()
        // Kind 14 requests the permissions array with the handler's code 9.
        assertArrayEquals(perms, shadow.lastRequestedPermission.requestedPermissions)
        assertEquals(9, shadow.lastRequestedPermission.requestCode)
    }

    @Test
    fun kind11HandsTheQueueToTheController() {
        val controller = SessionController()
        // The player stands at period index 1 over the timeline a, b.
        val session = ProjectSession(SessionState(SessionPlayer(listOf("a", "b"), 1), controller))
        val items = listOf(Selection("a"), Selection("b"))
        val reading = Selection("b")
        DispatchTask(session, SelectionSource { items }, reading, 11).run()
        assertEquals(items, controller.queue)
        assertSame(items[0], controller.firstItem)
        assertSame(reading, controller.selectedItem)
        // The current item is items[1], matching the player's period index 1; the selected item is
        // the one passed as the third argument.
        assertSame(items[1], controller.currentItem)
        assertEquals(listOf("a", "b"), controller.timeline)
    }

    @Test
    fun kind12AnswersEvenWhenHandlingThrows() {
        val handled = ArrayList<Intent>()
        val cb = Recorder<Void>()
        val intent = Intent("open")
        val handler = intents.IntentHandler { handled += it; throw IllegalStateException("bad") }
        // The handler's exception propagates out of run, yet the callback has already been
        // answered once.
        assertThrows(IllegalStateException::class.java) { DispatchTask(handler, intent, cb, 12).run() }
        assertEquals(listOf(intent), handled)
        assertEquals(1, cb.results.size)
    }

    @Test
    fun kind15ReleasesAndTheLastUserShutsTheExecutor() {
        val executor = Executors.newSingleThreadExecutor()
        SharedExecutor.executor = executor
        // A count of 2 marks two users of the shared executor; each kind 15 run releases one of
        // them.
        SharedExecutor.refCount = 2
        var released = 0
        val handler = Handler(Looper.getMainLooper())
        val format = AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        repeat(2) {
            val track = AudioTrack.Builder().setAudioFormat(format).setBufferSizeInBytes(4096).build()
            DispatchTask(track, handler, audio.AudioCallback { released++ }, 15).run()
            // Only the second run, it == 1, shuts the executor down, because only then does the
            // count reach 0.
            assertEquals(it == 1, executor.isShutdown)
        }
        // Idling the main looper runs whatever was posted to the handler before the release count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, released)
        assertEquals(0, SharedExecutor.refCount)
        assertNull(SharedExecutor.executor)
    }

    @Test
    fun kind16KeepsTheSurfaceUnderTheEventId() {
        val entry = HostEntry(null, HostRenderer(context))
        val surface = Surface(SurfaceTexture(0))
        // Kind 16 stores the label, keeps the surface in the renderer's layout cache under event
        // id 5, and attaches the renderer.
        DispatchTask(HostView(HostHolder(entry)), "key", RenderEvent(5L, surface), 16).run()
        assertEquals("key", entry.label)
        assertSame(surface, entry.renderer.layout.cache.states[5L])
        assertTrue(entry.renderer.attached)
    }

    @Test
    fun defaultSendsThroughTheSinkOrDoesNothing() {
        val sent = ArrayList<Pair<String, Any>>()
        DispatchTask(MessageChannel(MessageSink { ch, msg, _ -> sent += ch to msg }), "chan", 42, 99).run()
        // Kind -1 with a null sink sends nothing and does not throw, so only the kind 99 message
        // is recorded.
        DispatchTask(MessageChannel(null), "chan", 42, -1).run()
        assertEquals(listOf("chan" to 42), sent)
    }
}
