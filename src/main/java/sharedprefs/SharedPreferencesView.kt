package sharedprefs

import android.content.SharedPreferences

/**
 * A shared-preferences file limited to [keySet]; a null key set means every key.
 */
class SharedPreferencesView(val prefs: SharedPreferences, val keySet: Set<String>?)
