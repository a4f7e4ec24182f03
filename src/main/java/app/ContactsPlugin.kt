package app

import app.base.BaseMethodHandler
import app.contacts.ContactsBatchUpdater
import app.contacts.ContactsUpdater
import app.contacts.sync.ContactsObserverSource
import app.task.ContactsMethodHandler
import app.task.DispatchTask
import android.content.Context
import calls.CallRequest
import results.MethodResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The start: the app side hands each method call here. The call runs on [executor] through its
 * handler (DispatchTask kind 3); the reply comes back on the main thread.
 */
class ContactsPlugin(context: Context, private val executor: ExecutorService = Executors.newCachedThreadPool()) {
    /** What the app side listens to for contact changes. */
    val contactChanges = ContactsObserverSource(context, executor, true)

    private val handlers: Map<String, BaseMethodHandler> = listOf(
        "getAccounts", "getDefaultAccount", "showDefaultAccountPicker", "blockNumbers", "getBlockedNumbers",
        "canBlockNumbers", "isBlocked", "openDefaultAppsSettings", "unblockNumbers", "createContact", "deleteContacts",
        "deleteContact", "getAllContacts", "getContact", "updateContact", "addContactsToGroup", "createGroup",
        "deleteGroup", "queryGroups", "queryGroupsForContact", "getGroup", "removeContactsFromGroup", "updateGroup",
        "openAppSettings", "getProfile", "getRingtones", "getDefaultRingtoneUri", "getRingtoneInfo",
        "setDefaultRingtone", "getSimContacts",
    ).mapIndexed { kind, method -> method to ContactsMethodHandler(context, executor, kind) }.toMap() + mapOf(
        "updateContacts" to ContactsUpdater(context, executor),
        "insertContacts" to ContactsBatchUpdater(context, executor),
    )

    fun onMethodCall(call: CallRequest, result: MethodResult) {
        val handler = handlers[call.method] ?: return result.notImplemented()
        executor.execute(DispatchTask(handler, call, result, 3))
    }
}
