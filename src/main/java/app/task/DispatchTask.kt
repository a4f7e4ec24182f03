/*
 * A single Runnable carries many small deferred actions, and its integer kind picks which one
 * runs. The target, payload and callback fields are untyped; each handler casts them to the types
 * that its kind expects, so a mismatch only appears as a ClassCastException when run executes. The
 * secondary constructors fix the kind and set the matching argument order. handleMethodCall and
 * reportFailure work as a pair: a failed call posts a new kind-4 task, which sends the error reply
 * later on the handler's thread.
 */
package app.task

import analytics.ProjectSession
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DefaultSpecialEffectsController.AnimationEffect
import app.tasks.TaskRunnable
import audio.AudioCallback
import backends.BackendFactory
import calls.CallRequest
import results.MethodResult
import com.google.firebase.messaging.FirebaseMessaging
import completion.ResultCallback
import contacts.ContactIntentHandler
import contacts.ContactViewHandler
import datacollection.DataCollectionConfig
import errors.ShortcutFailure
import eventcontext.EventContext
import events.EventData
import events.EventRecord
import executors.SharedExecutor
import firebaseapp.FirebaseAppData
import firebasecore.FirebaseAppBuilder
import firebasecore.FirebaseCorePlugin
import app.base.BaseMethodHandler
import host.HostEntry
import host.HostView
import host.RenderEvent
import intents.IntentHandler
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.io.Serializable
import java.util.Objects
import lists.ListFactory
import lists.SelectionSource
import android.util.ArrayMap
import messaging.MessageChannel
import periods.PeriodInfo
import quickactions.QuickActions
import queue.SessionController
import requests.PermissionRequest
import runtime.ScheduleJob
import runtime.TransportRuntime
import scheduling.SchedulerExecutor
import selection.Selection
import shortcututil.ShortcutUtils
import taskutil.Tasks

// Runs one of several deferred actions, chosen by kind, on the given target, payload and callback.
class DispatchTask(
    val target: Any?,
    val payload: Any?,
    val callback: Any?,
    val kind: Int
) : Runnable {
    /**
     * The context argument is not stored; scheduleEvent later reads the target as
     * TransportRuntime, the payload as EventRecord and the callback as EventData.
     */
    constructor(target: TransportRuntime, payload: EventRecord, context: EventContext, callback: EventData) : this(target, payload, callback, 1)
    /**
     * Uses kind 4, so running this task reports the failure through reportFailure.
     */
    constructor(callback: MethodResult, target: CallRequest, payload: Throwable) : this(target, payload, callback, 4)
    /**
     * Each branch does its own casts, so a task built with arguments of the wrong types fails here
     * and not at construction.
     */
    override fun run() {
        // Kinds 0 to 16 pick a handler; any other value, including a negative one, falls through
        // to sendMessage.
        when (kind) {
            0 -> showDefaultAccountPicker()
            1 -> scheduleEvent()
            2 -> openDefaultAppsSettings()
            3 -> handleMethodCall()
            4 -> reportFailure()
            5 -> describeFirebaseApp()
            6 -> setAutoInitEnabled()
            7 -> setShortcutItems()
            8 -> completeAnimationEffect()
            9 -> startIntentForResult()
            10 -> startEditForResult()
            11 -> setQueue()
            12 -> handleIntent()
            13 -> openAppSettings()
            14 -> handleRequestPermissions()
            15 -> releaseAudioTrack()
            16 -> attachSurface()
            else -> sendMessage()
        }
    }

    /**
     * Starts the Intent from the handler's context and then replies with null; a null context
     * throws before any reply is sent.
     */
    private fun showDefaultAccountPicker() {
        target as BaseMethodHandler
        target.context!!.startActivity(payload as Intent)
        target.reply(callback as MethodResult, null)
    }

    /**
     * Finds the backend by the record's name; if it is not registered, a warning is logged and
     * nothing is scheduled. Exceptions from the lookup, decorate or enqueue are caught and logged,
     * so they never leave run.
     */
    private fun scheduleEvent() {
        val record = payload as EventRecord
        val backendName = record.backendName
        val event = callback as EventData
        val runtime = target as TransportRuntime
        val logger = TransportRuntime.LOGGER
        try {
            val backend = runtime.backendRegistry.get(backendName)
            if (backend == null) {
                val message = "Transport backend '" + backendName + "' is not registered"
                logger.warning(message)
                IllegalArgumentException(message)
            } else {
                val decorated = (backend as BackendFactory).decorate(event)
                val scheduler = runtime.scheduler
                val job = ScheduleJob(runtime, record, decorated, 0)
                (scheduler as SchedulerExecutor).enqueue(job)
            }
        } catch (e: Exception) {
            logger.warning("Error scheduling event " + e.message)
        }
    }

    /**
     * Same steps as showDefaultAccountPicker: start the Intent, then reply with null.
     */
    private fun openDefaultAppsSettings() {
        target as BaseMethodHandler
        target.context!!.startActivity(payload as Intent)
        target.reply(callback as MethodResult, null)
    }

    /**
     * runCatching catches any Throwable from handle and posts a kind-4 DispatchTask to the
     * handler, so the error reply runs in a later pass; a null handler throws instead.
     */
    private fun handleMethodCall() {
        val method = target as BaseMethodHandler
        val request = payload as CallRequest
        val result = callback as MethodResult
        runCatching { method.handle(request, result) }.onFailure { f ->
            method.handler!!.post(DispatchTask(result, request, f))
        }
    }

    /**
     * For method "getContacts" and failure message "boom", the error text is "Failed to handle
     * getContacts: boom", sent with a fixed code and no details.
     */
    private fun reportFailure() {
        val request = target as CallRequest
        val failure = payload as Throwable
        val msg = "Failed to handle ${request.method}: ${failure.message}"
        val result = callback as MethodResult
        result.error("flutter_contacts_error", msg, null)
    }

    /**
     * checkNotDeleted runs before each read of the app, so a deleted app ends in callback.error
     * and not in a partial response. A null name or null plugin constants raises an
     * IllegalStateException, which the catch also routes to callback.error; success is called only
     * once every field is set.
     */
    private fun describeFirebaseApp() {
        val data = payload as FirebaseAppData
        val callback = callback as ResultCallback<FirebaseAppBuilder>
        try {
            data.checkNotDeleted()
            val name = data.name
            data.checkNotDeleted()
            val options = FirebaseCorePlugin.toPigeonOptions(data.options)
            data.checkNotDeleted()
            val config = data.dataCollectionConfigProvider.get() as DataCollectionConfig
            // The flag is read while holding the config's lock, so a writer that also locks on
            // config cannot be seen halfway through.
            val dataCollectionEnabled = synchronized(config) { config.automaticDataCollectionEnabled }
            // Waits for the plugin constants task to finish before building the response.
            val pluginConstants = Tasks.await(
                FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(data)
            ) as Map<Any?, Any?>?
            val response = FirebaseAppBuilder()
            if (name == null) {
                throw IllegalStateException("Nonnull field \"name\" is null.")
            }
            response.name = name
            response.options = options
            response.isAutomaticDataCollectionEnabled = dataCollectionEnabled
            if (pluginConstants == null) {
                throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
            }
            response.pluginConstants = pluginConstants
            callback.success(response)
        } catch (pe: Exception) {
            callback.error(pe)
        }
    }

    /**
     * A missing "enabled" key throws from requireNonNull, and a value that is not a Boolean throws
     * ClassCastException; the callback's error branch receives both.
     */
    private fun setAutoInitEnabled() {
        val data = payload as Map<String, Any>
        val callback = callback as ResultCallback<Map<String, Any>>
        try {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            val enabled = Objects.requireNonNull(data.get("enabled"))
            firebaseMessaging.isAutoInitEnabled = enabled as Boolean
            val resultMap = ArrayMap<String, Any>(0)
            // The flag is read back after it is set, so the reply reports the value that the
            // messaging instance now holds.
            val isEnabled = firebaseMessaging.isAutoInitEnabled
            resultMap.put("isAutoInitEnabled", isEnabled)
            callback.success(resultMap)
        } catch (pe: Exception) {
            callback.error(pe)
        }
    }

    /**
     * The callback is called exactly once; the return after the failure keeps success from also
     * firing, and success is called outside the try, so an exception from the callback itself is
     * not turned into a failure.
     */
    private fun setShortcutItems() {
        val data = payload as ArrayList<Map<String, Any>>
        val callback = callback as (Result<Unit>) -> Unit
        val wrapper = target as QuickActions
        try {
            ShortcutUtils.setDynamicShortcuts(wrapper.context as Context, data)
        } catch (e: Exception) {
            callback(Result.failure(
                ShortcutFailure("quick_action_setshortcutitems_failure", "Exception thrown when setting dynamic shortcuts", null)
            ))
            return
        }
        callback(Result.success(Unit))
    }

    /**
     * endViewTransition first lets the container drop the view it kept during the animation; then
     * the effect's operation is marked complete.
     */
    private fun completeAnimationEffect() {
        val layout = target as ViewGroup
        val frag = payload as View
        val callback = callback as AnimationEffect
        layout.endViewTransition(frag)
        callback.animationInfo.operation.completeEffect(callback)
    }

    /**
     * The result comes back through the activity's result callback, tagged with the handler's
     * request code.
     */
    private fun startIntentForResult() {
        target as Activity
        target.startActivityForResult(payload as Intent, (callback as ContactIntentHandler).requestCode)
    }

    /**
     * Opens the contact at the Uri in an edit screen; the outcome returns to the activity under
     * the view handler's request code.
     */
    private fun startEditForResult() {
        val uri = payload as Uri
        val intent = Intent("android.intent.action.EDIT", uri)
        val requestCode = (callback as ContactViewHandler).requestCode
        val activity = target as Activity
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The queue is replaced with a copy of the items. For items [a, b] and callback c, firstItem
     * becomes a and selectedItem becomes c. An empty list leaves both unchanged. currentItem is
     * only computed when it is still null, and the controller is then refreshed from a fresh
     * player snapshot.
     */
    private fun setQueue() {
        val session = target as ProjectSession
        val items = (payload as SelectionSource).items()
        val state = session.state
        val player = state.player
        val controller = state.controller
        controller.queue = ListFactory.copyOf(items)
        if (!items.isEmpty()) {
            controller.firstItem = items.get(0) as Selection
            controller.selectedItem = callback as Selection
        }
        if (controller.currentItem == null) {
            controller.currentItem = SessionController.findCurrentItem(
                player,
                controller.queue as ListFactory?,
                controller.firstItem as Selection?,
                controller.period as PeriodInfo?
            )
        }
        controller.refresh(player.snapshot())
    }

    /**
     * The finally block reports success even if handle throws; that exception still propagates out
     * of run after the callback fires.
     */
    private fun handleIntent() {
        val intent = payload as Intent
        val callback = callback as ResultCallback<Void>
        val intentHandler = target as IntentHandler
        try {
            intentHandler.handle(intent)
        } finally {
            callback.success(null)
        }
    }

    /**
     * Same steps as showDefaultAccountPicker, using the handler's context to start the settings
     * Intent.
     */
    private fun openAppSettings() {
        val method = target as BaseMethodHandler
        method.context!!.startActivity(payload as Intent)
        method.reply(callback as MethodResult, null)
    }

    /**
     * The grant result is delivered to the activity's permission callback under this request code.
     */
    private fun handleRequestPermissions() {
        val requestCode = (callback as PermissionRequest).requestCode
        val permissions = payload as Array<String>
        val activity = target as Activity
        activity.requestPermissions(permissions, requestCode)
    }

    /**
     * The cleanup in finally runs even if flush or release throws. The callback is posted only
     * while the handler's looper thread is alive. The shared reference count is decremented under
     * its lock: from 2 it drops to 1 and the executor stays; from 1 it drops to 0, and the
     * executor is shut down and cleared.
     */
    private fun releaseAudioTrack() {
        val audioTrack = target as AudioTrack
        val audioTrackHandler = payload as Handler
        val callback = callback as AudioCallback

        try {
            audioTrack.flush()
            audioTrack.release()
        } finally {
            if (audioTrackHandler.looper.thread.isAlive) {
                audioTrackHandler.post(TaskRunnable(19, callback))
            }

            synchronized(SharedExecutor.lock) {
                SharedExecutor.refCount--
                if (SharedExecutor.refCount == 0) {
                    SharedExecutor.executor!!.shutdown()
                    SharedExecutor.executor = null
                }
            }
        }
    }

    /**
     * The key is always stored as the entry's label, and the renderer is invalidated even when the
     * event has no surface.
     */
    private fun attachSurface() {
        val hostViewHelper = (target as HostView).holder
        val surfaceKey = payload as String
        val hostEntry = hostViewHelper.entry as HostEntry
        hostEntry.label = surfaceKey
        val event = callback as RenderEvent
        val surface = event.surface()
        val renderer = hostEntry.renderer
        if (surface != null) {
            // Keep the surface under the event's id and mark the renderer as attached
            renderer.layout.cache.states.put(event.id(), surface)
            renderer.attached = true
        }
        renderer.invalidate()
    }

    /**
     * The default for any kind without its own handler; if the channel has no sink, nothing is
     * sent.
     */
    private fun sendMessage() {
        val ctrl = ((target as MessageChannel).sink)
        ctrl?.send(payload as String, callback as Serializable, null)
    }
}
