package app

import android.Manifest
import android.os.Looper
import android.provider.ContactsContract
import calls.CallRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import providers.BlockedNumberProvider
import providers.ContactsProvider
import providers.MediaProvider
import providers.SimProvider
import results.MethodResult

/** One reply: the value, or the error code and message, or "notImplemented" as code. */
data class Reply(val value: Any?, val code: String? = null, val message: String? = null)

/**
 * The app side for tests: a device with the stand-in providers and contacts permission, and the
 * plugin as the app side calls it.
 */
class PluginCalls {
    val context = RuntimeEnvironment.getApplication()
    val plugin: ContactsPlugin

    init {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(BlockedNumberProvider::class.java, "com.android.blockednumber")
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        Robolectric.setupContentProvider(SimProvider::class.java, "icc")
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        plugin = ContactsPlugin(context)
    }

    /** Sends one call and waits on the main looper for its reply. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        var reply: Reply? = null
        plugin.onMethodCall(CallRequest(method, arguments), object : MethodResult {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, errorCode, errorMessage) }
            override fun notImplemented() { reply = Reply(null, "notImplemented") }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return reply ?: error("no reply to $method")
    }

    /** The value of a successful reply. */
    fun ok(method: String, arguments: Map<String, Any?> = emptyMap()): Any? =
        call(method, arguments).also { check(it.code == null) { "$method failed: ${it.code} ${it.message}" } }.value
}
