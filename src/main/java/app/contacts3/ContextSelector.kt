/*
 * A one-argument function whose behavior is chosen by the integer kind given at construction.
 * Kinds 0 to 13 read one property of a contact field, mostly the data id from its metadata. Kinds
 * 14 to 17 consume a value and return Unit or a fixed string. Kinds 18 and 19 narrow a context
 * element to a dispatcher type, and the remaining kinds test one character against '-', 'T' or
 * 't', ':' or a decimal digit.
 */
package app.contacts3

import fields.Email
import fields.Event
import fields.ImAccount
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.PostalAddress
import fields.Relation
import fields.Website
import callbacks.CallbackEvent
import android.util.Log
import coroutines.CoroutineDispatcher
import coroutines.ExecutorCoroutineDispatcher
import kotlin.Result
import kotlin.coroutines.CoroutineContext
import kotlin.Function1

class ContextSelector(val kind: Int) : Function1<Any?, Any?> {
    override operator fun invoke(obj: Any?): Any? {
        return when (kind) {
            // Metadata may be null, so these id kinds return null when a field has no metadata or
            // no id.
            0 -> (obj as Note).metadata?.dataId
            1 -> (obj as Website).metadata?.dataId
            2 -> (obj as PhoneData).metadata?.dataId
            3 -> (obj as Email).type.customLabel
            4 -> (obj as Organization).metadata?.dataId
            5 -> (obj as Email).metadata?.dataId
            6 -> (obj as Website).metadata?.dataId
            7 -> (obj as Relation).metadata?.dataId
            8 -> (obj as PhoneData).number
            9 -> (obj as PhoneData).metadata?.dataId
            10 -> (obj as Note).metadata?.dataId
            11 -> (obj as Event).metadata?.dataId
            12 -> (obj as ImAccount).metadata?.dataId
            13 -> (obj as PostalAddress).metadata?.dataId
            14 -> { obj as CallbackEvent; Unit }
            // Only a failed Result is logged, with its exception message; a success returns Unit
            // without logging.
            15 -> { val ex = (obj as Result<*>).exceptionOrNull(); ex?.let { Log.e("QuickActionsAndroid", "Failed to handle launch action: ${it.message}") }; Unit }
            16 -> { obj as String; "?" }
            17 -> { obj as String; "?" }
            // Returns null, without throwing, when the element is not a CoroutineDispatcher.
            18 -> { obj as CoroutineContext.Element; obj as? CoroutineDispatcher }
            19 -> { obj as CoroutineContext.Element; obj as? ExecutorCoroutineDispatcher }
            20 -> (obj as Char) == '-'
            21 -> (obj as Char) == '-'
            // Accepts the letter T in either case.
            22 -> (obj as Char).let { it == 'T' || it == 't' }
            23 -> (obj as Char) == ':'
            // Any kind above 24, or below 0, falls through to the digit test, so '7' gives true
            // and 'a' gives false.
            24 -> (obj as Char) == ':'
            else -> (obj as Char) in '0'..'9'
        }
    }

    /** Always creates the launch-result logger. */
    constructor(source: ContextSelector?) : this(15)
}
