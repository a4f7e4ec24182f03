package app.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import calls.CallRequest
import results.MethodResult
import java.util.concurrent.ExecutorService

/**
 * Base of the method handlers. Calls run on [executor] (see DispatchTask kind 3); replies are
 * posted back to the main thread through [handler].
 */
abstract class BaseMethodHandler(val context: Context, val executor: ExecutorService) {
    val handler = Handler(Looper.getMainLooper())

    /** Routes the batch calls to their hooks and every other method to onMethodCall. */
    fun handle(call: CallRequest, result: MethodResult) = when (call.method) {
        "updateContacts" -> updateContacts(call, result)
        "insertContacts" -> insertContacts(call, result)
        else -> onMethodCall(call, result)
    }

    open fun onMethodCall(call: CallRequest, result: MethodResult) {
        handler.post { result.notImplemented() }
    }

    open fun updateContacts(call: CallRequest, result: MethodResult) = onMethodCall(call, result)

    open fun insertContacts(call: CallRequest, result: MethodResult) = onMethodCall(call, result)

    fun success(result: MethodResult, value: Any?) {
        handler.post { reply(result, value) }
    }

    fun fail(result: MethodResult, message: String) {
        handler.post { result.error("contacts_error", message, null) }
    }

    /** Replies at once; for code already on the main thread. */
    fun reply(result: MethodResult, value: Any?) = result.success(value)
}
