package corruption

import app.datastore.PreferencesState

/**
 * Gives the state that replaces a store file that can't be read.
 */
class CorruptionHandler(val produceNewData: (Throwable) -> PreferencesState)
