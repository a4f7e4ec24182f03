// Stand-in for Android's SIM contacts provider (authority "icc"), which Robolectric lacks: the adn table of
// SIM phone-book entries, in SQLite.
package providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** Serves content://icc/adn with columns _id, name, number; inserts take name (or "tag", as on a device) and number. */
class SimProvider : ContentProvider() {
    private val db by lazy { memoryDb(this, "CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)") }

    override fun onCreate() = true

    private fun check(uri: Uri) = require(uri.pathSegments == listOf("adn")) { "Unknown uri $uri" }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = check(uri).let { db.query("adn", projection, selection, selectionArgs, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        check(uri)
        val row = ContentValues().apply {
            put("name", values?.getAsString("name") ?: values?.getAsString("tag"))
            put("number", values?.getAsString("number"))
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("adn", null, row))
            .also { context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("SIM entries are not updated here")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("SIM entries are not deleted here")

    override fun getType(uri: Uri): String? = null
}
