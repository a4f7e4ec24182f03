// Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks: raw contacts, data rows,
// one aggregate contact per raw contact, groups, the profile, display photos and the default account, in SQLite.
package providers

import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves contacts, raw_contacts, data, groups and profile uris. Profile rows (contacts.is_profile = 1, with their raw
 * contacts and data) are reached through profile, profile/raw_contacts and profile/data; the plain contacts,
 * raw_contacts and data uris leave them out unless the uri names a row id or the selection names contact_id (as a
 * look-up of the profile's own rows does).
 */
class ContactsProvider : ContentProvider() {
    private val db by lazy { memoryDb(this, *SCHEMA) }
    private var defaultAccount: Account? = null

    override fun onCreate() = true

    /** The table a uri writes, the view it is read through, and the uri's rows that the selection picks. */
    private class Scope(val table: String, val view: String, val where: String?, val args: Array<String>)

    private fun scope(uri: Uri, selection: String?, selectionArgs: Array<String>?): Scope {
        val p = uri.pathSegments
        val profile = p.firstOrNull() == "profile"
        val (table, view, owner) = when (if (profile) p.getOrElse(1) { "contacts" } else p.firstOrNull()) {
            "contacts" -> Triple("contacts", "view_contacts", "_id")
            "raw_contacts" -> Triple("raw_contacts", "raw_contacts", "contact_id")
            "data" -> Triple("data", "view_data", "contact_id")
            "groups" -> Triple("grp", "grp", null)
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
        val key = if (profile) null else p.getOrNull(1)
        val where = when {
            key == "lookup" -> "lookup = ?"
            key != null -> "_id = ?"
            profile -> "$owner IN $PROFILE"
            owner != null && selection?.contains("contact_id") != true -> "$owner NOT IN $PROFILE"
            else -> null
        }
        val args = listOfNotNull(if (key == "lookup") p[2] else key).toTypedArray() + selectionArgs.orEmpty()
        return Scope(table, view, both(where, selection), args)
    }

    private fun ids(s: Scope) = db.longs("SELECT _id FROM ${s.view}" + (s.where?.let { " WHERE $it" } ?: ""), *s.args)

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        syncPhotos()
        val s = scope(uri, selection, selectionArgs)
        return db.query(s.view, projection, s.where, s.args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val id = when (uri.pathSegments.last()) {
            "raw_contacts" -> {
                val profile = if (uri.pathSegments[0] == "profile") 1 else 0
                val cid = db.insertOrThrow("contacts", null, ContentValues().apply {
                    put("is_profile", profile); put(STAMP, System.currentTimeMillis())
                })
                v.put("contact_id", cid)
                db.insertOrThrow("raw_contacts", null, v).also {
                    db.execSQL("UPDATE contacts SET name_raw_contact_id = ? WHERE _id = ?", arrayOf(it, cid))
                }
            }
            "data" -> db.insertOrThrow("data", null, v).also { touch(contactOf("data", it)) }
            "groups" -> db.insertOrThrow("grp", null, v)
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        notifyChanged()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        syncPhotos()
        val s = scope(uri, selection, selectionArgs)
        val ids = ids(s)
        ids.forEach { db.update(s.table, values, "_id = ?", arrayOf("$it")); touch(contactOf(s.table, it)) }
        notifyChanged()
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        syncPhotos()
        if (uri.lastPathSegment == "display_photo") {
            val rid = uri.pathSegments[1].toLong()
            return (if (photoFile(rid).delete()) 1 else 0).also { syncPhotos(); notifyChanged() }
        }
        val s = scope(uri, selection, selectionArgs)
        val ids = ids(s)
        // Rows are removed at once here. Android instead marks raw contacts and groups that belong
        // to an account as deleted, and keeps them until the sync adapter purges them.
        ids.forEach { id ->
            when (s.table) {
                "contacts" -> db.longs("SELECT _id FROM raw_contacts WHERE contact_id = ?", id).forEach(::deleteRaw)
                "raw_contacts" -> deleteRaw(id)
                "grp" -> {
                    db.delete("data", "mimetype = ? AND data1 = ?", arrayOf(MEMBERSHIP, "$id"))
                    db.delete("grp", "_id = ?", arrayOf("$id"))
                }
                else -> {
                    val cid = contactOf("data", id)
                    db.longs("SELECT raw_contact_id FROM data WHERE _id = ? AND from_file = 1", id)
                        .forEach { photoFile(it).delete() }
                    db.delete("data", "_id = ?", arrayOf("$id"))
                    touch(cid)
                }
            }
        }
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null)
        notifyChanged()
        return ids.size
    }

    /** Applies the batch in one transaction, so a failing operation leaves none of it written. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "queryDefaultAccount" -> Bundle().apply { putParcelable(KEY_ACCOUNT, defaultAccount) }
        "setDefaultAccount" -> Bundle().also { defaultAccount = extras?.getParcelable(KEY_ACCOUNT, Account::class.java) }
        else -> super.call(method, arg, extras)
    }

    /**
     * Gives null for every uri; Android's contacts provider reports the directory and item mime
     * types of contacts, raw contacts, data and groups.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * raw_contacts/<id>/display_photo is the raw contact's photo file (each write replaces it whole);
     * contacts/<id>/display_photo is the first non-empty file of the contact's raw contacts, and
     * contacts/<id>/photo the bytes of the contact's photo row.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val p = uri.pathSegments
        val id = p.getOrNull(1)?.toLongOrNull() ?: throw FileNotFoundException("$uri")
        val file = when ("${p[0]}/${p.getOrNull(2)}") {
            "raw_contacts/display_photo" -> photoFile(id).takeIf { contactOf("raw_contacts", id) != null }?.also {
                if ('w' !in mode) return@also
                it.parentFile!!.mkdirs()
                notifyChanged()
                return ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_TRUNCATE)
            }
            "contacts/display_photo" ->
                db.longs("SELECT _id FROM raw_contacts WHERE contact_id = ?", id).map(::photoFile).firstOrNull { it.length() > 0 }
            "contacts/photo" -> {
                syncPhotos()
                db.rawQuery("SELECT data15 FROM data WHERE _id = (SELECT photo_id FROM view_contacts WHERE _id = ?)",
                    arrayOf("$id")).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
                    ?.let { bytes -> File(context!!.cacheDir, "contact_thumb_$id").apply { writeBytes(bytes) } }
            }
            else -> null
        }
        if (file == null || file.length() == 0L) throw FileNotFoundException("No photo at $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun photoFile(rawContactId: Long) = File(context!!.filesDir, "contact_photos/$rawContactId")

    /**
     * The framework writes display photos straight to the file, so before each query or write the file is mirrored
     * into the raw contact's Photo row: a non-empty file is copied into its first Photo row (made if missing), which
     * is then marked from_file; when the file is missing or empty, from_file rows are removed. Photo rows a client
     * inserts itself are left alone while there is no file, and deleting a from_file row deletes its file.
     */
    private fun syncPhotos() {
        val rids = photoFile(0).parentFile!!.list().orEmpty().mapNotNull { it.toLongOrNull() } +
            db.longs("SELECT raw_contact_id FROM data WHERE from_file = 1")
        for (rid in rids.toSet()) {
            val file = photoFile(rid)
            val bytes = if (file.length() > 0) file.readBytes() else null
            val row = db.rawQuery(
                "SELECT _id, data15, from_file FROM data WHERE raw_contact_id = ? AND mimetype = ? ORDER BY from_file DESC, _id LIMIT 1",
                arrayOf("$rid", PHOTO)
            ).use { c -> if (c.moveToFirst()) Triple(c.getLong(0), c.getBlob(1), c.getInt(2)) else null }
            // data15 gets the file's bytes unchanged. Android's provider scales a written display
            // photo down to its own display and thumbnail sizes.
            val values = ContentValues().apply { put("data15", bytes); put("from_file", 1) }
            val changed = when {
                bytes == null -> db.delete("data", "raw_contact_id = ? AND from_file = 1", arrayOf("$rid")) > 0
                row == null -> db.insertOrThrow("data", null, values.apply {
                    put("raw_contact_id", rid); put("mimetype", PHOTO)
                }) > 0
                row.third == 0 || !row.second.contentEquals(bytes) ->
                    db.update("data", values, "_id = ?", arrayOf("${row.first}")) > 0
                else -> false
            }
            if (changed) touch(contactOf("raw_contacts", rid))
        }
    }

    private fun deleteRaw(rid: Long) {
        db.delete("data", "raw_contact_id = ?", arrayOf("$rid"))
        db.delete("raw_contacts", "_id = ?", arrayOf("$rid"))
        photoFile(rid).delete()
    }

    private fun contactOf(table: String, id: Long): Long? = when (table) {
        "contacts" -> id
        "grp" -> null
        else -> db.longs("SELECT contact_id FROM ${if (table == "data") "dc" else table} WHERE _id = ?", id).firstOrNull()
    }

    private fun touch(contactId: Long?) =
        db.execSQL("UPDATE contacts SET $STAMP = ? WHERE _id = ?", arrayOf(System.currentTimeMillis(), contactId))

    private fun notifyChanged() = context!!.contentResolver.run {
        notifyChange(ContactsContract.AUTHORITY_URI, null)
        notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
    }

    private companion object {
        const val KEY_ACCOUNT = "key_default_account"
        const val STAMP = "contact_last_updated_timestamp"
        const val PHOTO = "vnd.android.cursor.item/photo"
        const val MEMBERSHIP = "vnd.android.cursor.item/group_membership"
        const val PROFILE = "(SELECT _id FROM contacts WHERE is_profile = 1)"
        val DATA = (1..15).joinToString { "data$it" }

        /** First row of the contact's data of one kind, by _id. */
        fun first(column: String, mimetype: String) =
            "(SELECT $column FROM dc WHERE contact_id = c._id AND mimetype = '$mimetype' ORDER BY _id LIMIT 1)"

        /**
         * display_name falls back from the name row to the first phone and then the first email.
         * Android also tries the phonetic name, nickname and organization before the phone. The
         * lookup key is built from the name raw contact's id, not from Android's lookup-key
         * format.
         */
        val SCHEMA = arrayOf(
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER, " +
                "starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, " +
                "$STAMP INTEGER, is_profile INTEGER DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, " +
                "account_name TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, " +
                "is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, " +
                (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB, from_file INTEGER DEFAULT 0)",
            "CREATE TABLE grp (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT, account_name TEXT, " +
                "group_visible INTEGER DEFAULT 0, auto_add INTEGER DEFAULT 0, " +
                "favorites INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE VIEW dc AS SELECT d.*, r.contact_id, r.account_type, r.account_name FROM data d " +
                "JOIN raw_contacts r ON r._id = d.raw_contact_id",
            "CREATE VIEW view_contacts AS SELECT *, display_name AS display_name_primary, " +
                listOf("display_photo" to "photo_uri", "photo" to "photo_thumb_uri").joinToString(", ", postfix = " ") { (path, name) ->
                    "CASE WHEN photo_id IS NOT NULL THEN 'content://com.android.contacts/contacts/' || _id || '/$path' END AS $name"
                } +
                "FROM (SELECT _id, starred, custom_ringtone, send_to_voicemail, '0r' || name_raw_contact_id AS lookup, $STAMP, " +
                "name_raw_contact_id, COALESCE(" +
                first("COALESCE(NULLIF(data1, ''), NULLIF(TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')), ''))",
                    "vnd.android.cursor.item/name") + ", " +
                first("data1", "vnd.android.cursor.item/phone_v2") + ", " +
                first("data1", "vnd.android.cursor.item/email_v2") + ") AS display_name, " +
                "(SELECT _id FROM dc WHERE contact_id = c._id AND mimetype = '$PHOTO' AND length(data15) > 0 " +
                "ORDER BY _id LIMIT 1) AS photo_id, " +
                "EXISTS (SELECT 1 FROM dc WHERE contact_id = c._id AND mimetype = 'vnd.android.cursor.item/phone_v2') " +
                "AS has_phone_number FROM contacts c)",
            "CREATE VIEW view_data AS SELECT _id, raw_contact_id, contact_id, account_type, account_name, mimetype, " +
                "is_primary, is_super_primary, $DATA, " +
                "(SELECT display_name FROM view_contacts v WHERE v._id = dc.contact_id) AS display_name FROM dc"
        )
    }
}
