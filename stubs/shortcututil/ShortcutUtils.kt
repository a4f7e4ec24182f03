// Stand-in for the quick-actions plugin's shortcut helper (outside code that can't be had here): only the member
// this code calls.
package shortcututil

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager

/**
 * Turns shortcut maps into the app's dynamic shortcuts.
 */
object ShortcutUtils {
    /** Replaces the dynamic shortcuts with [items], each with a "type" id and a "localizedTitle" label. */
    fun setDynamicShortcuts(context: Context, items: ArrayList<Map<String, Any>>) {
        val shortcuts = items.map { item ->
            val type = item["type"] as String
            ShortcutInfo.Builder(context, type)
                .setShortLabel(item["localizedTitle"] as String)
                .setIntent(Intent("SELECT_SHORTCUT").setPackage(context.packageName).putExtra("type", type))
                .build()
        }
        context.getSystemService(ShortcutManager::class.java)!!.setDynamicShortcuts(shortcuts)
    }
}
