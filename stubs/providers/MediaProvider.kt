// Stand-in for Android's media provider (authority "media"), which Robolectric lacks: the internal and external
// audio tables that RingtoneManager reads, in SQLite.
package providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/** Serves content://media/{internal,external}/audio/media[/#]; title_key is made from the title when not given. */
class MediaProvider : ContentProvider() {
    private val db by lazy {
        memoryDb(this, *VOLUMES.map {
            "CREATE TABLE ${it}_audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT, mime_type TEXT, " +
                "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, " +
                "is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, _data TEXT)"
        }.toTypedArray())
    }

    override fun onCreate() = true

    /** The volume's table, and the selection limited to the row the uri names, if any. */
    private fun rows(uri: Uri, selection: String?, args: Array<String>?): Triple<String, String?, Array<String>> {
        val p = uri.pathSegments
        require(p.size in 3..4 && p[0] in VOLUMES && p[1] == "audio" && p[2] == "media") { "Unknown uri $uri" }
        val (where, whereArgs) = withId(p.getOrNull(3), selection, args)
        return Triple("${p[0]}_audio", where, whereArgs)
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = rows(uri, selection, selectionArgs)
        .let { (table, where, args) -> db.query(table, projection, where, args, null, null, sortOrder) }

    /**
     * Flags such as is_ringtone and is_music keep their defaults unless the values set them.
     * Android's media provider also derives them from the file's path.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        if (!v.containsKey("title_key")) v.put("title_key", v.getAsString("title")?.let { MediaStore.Audio.keyFor(it) })
        return ContentUris.withAppendedId(uri, db.insertOrThrow(rows(uri, null, null).first, null, v))
            .also { context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        rows(uri, selection, selectionArgs).let { (table, where, args) -> db.update(table, values, where, args) }
            .also { context!!.contentResolver.notifyChange(uri, null) }

    /**
     * Only the rows go; Android's media provider also deletes the files their _data names.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        rows(uri, selection, selectionArgs).let { (table, where, args) -> db.delete(table, where, args) }
            .also { context!!.contentResolver.notifyChange(uri, null) }

    /** A row's own mime_type, or the audio directory type. */
    override fun getType(uri: Uri): String? {
        uri.pathSegments.getOrNull(3) ?: return "vnd.android.cursor.dir/audio"
        val (table, where, args) = rows(uri, null, null)
        return db.rawQuery("SELECT mime_type FROM $table WHERE $where", args).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    private companion object {
        val VOLUMES = listOf("internal", "external")
    }
}
