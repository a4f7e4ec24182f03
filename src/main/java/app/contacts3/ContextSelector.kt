package app.contacts3

import model.Email
import model.Event
import model.ImAccount
import model.Note
import model.Organization
import model.PhoneData
import model.PostalAddress
import model.Relation
import model.Website
import callbacks.CallbackEvent
import android.util.Log
import coroutines.CoroutineDispatcher
import coroutines.ExecutorCoroutineDispatcher
import kotlin.Result
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function1
import kotlin.time.InstantKt

/**
 * The kind picks which field to read. Data id kinds yield null when the model has no source.
 */
class ContextSelector(val kind: Int) : Function1<Any?, Any?> {
    override operator fun invoke(obj: Any?): Any? {
        return when (kind) {
            // Kinds 0 and 10 read the same field, as do 1 and 6, and 2 and 9.
            0 -> (obj as Note).source?.dataId
            1 -> (obj as Website).source?.dataId
            2 -> (obj as PhoneData).source?.dataId
            3 -> (obj as Email).label
            4 -> (obj as Organization).source?.dataId
            5 -> (obj as Email).source?.dataId
            6 -> (obj as Website).source?.dataId
            7 -> (obj as Relation).source?.dataId
            8 -> (obj as PhoneData).value
            9 -> (obj as PhoneData).source?.dataId
            10 -> (obj as Note).source?.dataId
            11 -> (obj as Event).source?.dataId
            12 -> (obj as ImAccount).source?.dataId
            13 -> (obj as PostalAddress).source?.dataId
            14 -> { obj as CallbackEvent; Unit }
            // Only failures are logged, with the exception message; a successful Result is
            // ignored. Both outcomes return Unit.
            15 -> { val ex = (obj as Result<*>).exceptionOrNull(); ex?.let { Log.e("QuickActionsAndroid", "Failed to handle launch action: ${it.message}") }; Unit }
            // Returns "?" whatever the string is.
            16 -> { obj as String; "?" }
            17 -> { obj as String; "?" }
            // Yields null for elements that are not a dispatcher.
            18 -> { obj as CoroutineContext.Element; obj as? CoroutineDispatcher }
            19 -> { obj as CoroutineContext.Element; obj as? ExecutorCoroutineDispatcher }
            20 -> InstantKt.b(obj as Char)
            21 -> InstantKt.e(obj as Char)
            22 -> InstantKt.c(obj as Char)
            23 -> InstantKt.a(obj as Char)
            24 -> InstantKt.f(obj as Char)
            else -> InstantKt.d(obj as Char)
        }
    }

    /** Always creates the launch-result logger. */
    constructor(source: ContextSelector?) : this(15)
}
