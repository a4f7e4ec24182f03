// Shared by the stand-ins in this package for Android system content providers that Robolectric lacks:
// an in-memory SQLite database per provider and selection helpers.
package providers

import android.content.ContentProvider
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The database each provider class opened last: Robolectric never shuts providers down, so a newer one closes it. */
private val lastOpened = HashMap<Class<*>, SQLiteDatabase>()

/** Opens a fresh in-memory database for the provider, made by the given statements. */
internal fun memoryDb(provider: ContentProvider, vararg schema: String): SQLiteDatabase = synchronized(lastOpened) {
    object : SQLiteOpenHelper(provider.context, null, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = schema.forEach(db::execSQL)
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }.writableDatabase.also { lastOpened.put(provider.javaClass, it)?.close() }
}

/** Joins two selections with AND; either may be null. */
internal fun both(a: String?, b: String?): String? =
    listOfNotNull(a, b).takeIf { it.isNotEmpty() }?.joinToString(" AND ") { "($it)" }

/** The first column of every row the query gives, as longs. */
internal fun SQLiteDatabase.longs(sql: String, vararg args: Any?): List<Long> =
    rawQuery(sql, args.map { "$it" }.toTypedArray()).use { c -> List(c.count) { c.moveToPosition(it); c.getLong(0) } }

/** The selection limited to the uri's row id when there is one, with its arguments in order. */
internal fun withId(id: String?, selection: String?, args: Array<String>?): Pair<String?, Array<String>> =
    both(id?.let { "_id = ?" }, selection) to listOfNotNull(id).toTypedArray() + args.orEmpty()
