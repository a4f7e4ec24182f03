package backup

import app.datastore.PreferenceKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats backup times at day resolution ("yyyy-MM-dd"), so every stamp of one day is equal.
 */
class BackupDateFormat {
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun format(timeMillis: Long): String = synchronized(format) { format.format(Date(timeMillis)) }

    companion object {
        /** The key holding how many backup stamps were kept. */
        val countKey = PreferenceKey("backup_count")
    }
}
