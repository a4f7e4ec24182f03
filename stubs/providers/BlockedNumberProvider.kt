// Stand-in for Android's blocked-number provider (com.android.blockednumber), which Robolectric lacks: the blocked
// table and the call() methods BlockedNumberContract uses, in SQLite.
package providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract
import android.telephony.PhoneNumberUtils

/** Serves content://com.android.blockednumber/blocked[/#] and is_blocked, unblock and can_current_user_block_numbers. */
class BlockedNumberProvider : ContentProvider() {
    private val db by lazy {
        memoryDb(this, "CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_number TEXT NOT NULL, e164_number TEXT)")
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = withId(uri.pathSegments.getOrNull(1), selection, selectionArgs)
        .let { (where, args) -> db.query("blocked", projection, where, args, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(BlockedNumberContract.BlockedNumbers.CONTENT_URI, db.insertOrThrow("blocked", null, values))
            .also { context!!.contentResolver.notifyChange(uri, null) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Blocked numbers cannot be updated")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        withId(uri.pathSegments.getOrNull(1), selection, selectionArgs)
            .let { (where, args) -> db.delete("blocked", where, args) }
            .also { context!!.contentResolver.notifyChange(uri, null) }

    /**
     * Gives null for every uri; Android's blocked-number provider reports the directory and item
     * types of blocked numbers.
     */
    override fun getType(uri: Uri): String? = null

    /** A number matches rows whose original or E.164 number equals it or its digits-only form. */
    private fun matching(number: String): Pair<String, Array<String>> {
        val forms = listOf(number, PhoneNumberUtils.normalizeNumber(number)).distinct()
        val marks = forms.joinToString(",") { "?" }
        return "original_number IN ($marks) OR e164_number IN ($marks)" to (forms + forms).toTypedArray()
    }

    /**
     * can_block is always true here, whatever the user or caller. is_blocked compares only the
     * number as given and its digits-only form. Android also formats the number to E.164 before
     * comparing.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "can_current_user_block_numbers" -> Bundle().apply { putBoolean("can_block", true) }
        "is_blocked" -> Bundle().apply {
            val (where, args) = matching(arg.orEmpty())
            putBoolean("blocked", db.longs("SELECT _id FROM blocked WHERE $where", *args).isNotEmpty())
        }
        "unblock" -> Bundle().apply {
            val (where, args) = matching(arg.orEmpty())
            putInt("num_deleted", db.delete("blocked", where, args))
            context!!.contentResolver.notifyChange(BlockedNumberContract.BlockedNumbers.CONTENT_URI, null)
        }
        else -> super.call(method, arg, extras)
    }
}
