/*
 * Copies shared-preference values into a new state built on top of the current one. A key is
 * copied only if the view's keySet allows it, with every key allowed when keySet is null. A key
 * already present in the current state is not copied, so current values win. Each copied value is
 * stored under a key made for its runtime type, and values of any other type are skipped.
 */
package datastore

import app.datastore.PreferenceKey
import app.datastore.PreferencesState
import helpers.ArgumentHelper
import sharedprefs.SharedPreferencesView

class SharedPreferencesMigration(
    private val prefs: SharedPreferencesView,
    private val currentPrefs: PreferencesState
) {
    suspend fun migrate(): PreferencesState {
        val keysToExclude = currentPrefs.asMap().keys.map { it.name }
        val typedPrefs = prefs.prefs.all.mapNotNull { (key, value) ->
            val allowed = prefs.keySet?.contains(key) ?: true
            if (allowed) key to value else null
        }.toMap()
            .entries.associate { (key, value) ->
            key to when {
                // Sets are copied into a new set rather than used as returned by the view.
                value is Set<*> -> value.toSet()
                else -> value
            }
        }.filterKeys { !keysToExclude.contains(it) }
        // Applies the values to a mutable copy of the current map, then wraps the resulting map in
        // a fresh state created with true.
        return PreferencesState(currentPrefs.asMap().toMutableMap(), false)
            .apply {
                typedPrefs.forEach { (key, value) ->
                    when (value) {
                        is Boolean -> setUnchecked(ArgumentHelper.booleanKey(key), value)
                        is Float -> setUnchecked(PreferenceKey(key), value)
                        is Int -> setUnchecked(PreferenceKey(key), value)
                        is Long -> setUnchecked(ArgumentHelper.longKey(key), value)
                        is String -> setUnchecked(ArgumentHelper.stringKey(key), value)
                        is Set<*> -> setUnchecked(ArgumentHelper.stringSetKey(key), value as Set<String>)
                    }
                }
            }
            .asMap().toMutableMap()
            .let { PreferencesState(it, true) }
    }
}
