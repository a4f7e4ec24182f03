package store

import app.datastore.PreferencesState
import kotlinx.coroutines.flow.Flow

/**
 * A store of preferences: its states as a flow, and atomic updates.
 */
interface DataSource {
    val data: Flow<PreferencesState>

    /** Replaces the state with what [transform] makes of it, stores it and returns it. */
    suspend fun transform(transform: suspend (t: PreferencesState) -> PreferencesState): PreferencesState
}
