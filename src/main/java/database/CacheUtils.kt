package database

import android.database.Cursor

/**
 * Cursor reads by column name. A column that is absent or NULL reads as null, or as "" where
 * the result is a non-null String.
 */
object CacheUtils {
    private fun Cursor.index(column: String): Int? = getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }

    fun Cursor.getString(column: String): String = getStringOrNull(column).orEmpty()

    fun Cursor.getStringOrNull(column: String): String? = index(column)?.let { getString(it) }

    fun Cursor.getLong(column: String): Long? = getLongOrNull(column)

    fun Cursor.getLongOrNull(column: String): Long? = index(column)?.let { getLong(it) }

    fun getStringOrEmpty(cursor: Cursor, column: String): String = cursor.getString(column)

    fun readNumber(cursor: Cursor, column: String): Long? = cursor.getLongOrNull(column)
}
