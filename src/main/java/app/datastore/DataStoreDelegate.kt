package app.datastore

import store.DataSource

/**
 * DataSource that delegates to another DataSource and, after each transform has run,
 * sets the flag of the state the transform returned.
 */
class DataStoreDelegate(val delegate: DataSource) : DataSource {
    override val data get() = delegate.data

    override suspend fun transform(transform: suspend (t: PreferencesState) -> PreferencesState): PreferencesState {
        return delegate.transform { state ->
            val transformedState = transform(state)
            // Set the flag of the transformed state once the transform has run
            transformedState.flagHolder.value.set(true)
            transformedState
        }
    }
}
