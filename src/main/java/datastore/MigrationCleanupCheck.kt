/*
 * Decides whether migration cleanup should run. It returns true when excludedKeys is the very
 * MigrationKeys.allKeys instance (identity, not equality). Otherwise it returns true when any
 * excluded key is missing from the stored preferences.
 */
package datastore

import app.datastore.PreferencesState

class MigrationCleanupCheck(private val excludedKeys: Set<String>) {
    suspend fun shouldCleanUp(prefs: PreferencesState): Boolean {
        if (excludedKeys === MigrationKeys.allKeys) return true

        val currentKeys = prefs.asMap().keys.map { it.name }

        return excludedKeys.any { key ->
            key !in currentKeys
        }
    }
}
