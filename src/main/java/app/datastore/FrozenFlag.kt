package app.datastore

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds whether a [PreferencesState] is frozen; once set, the state refuses changes.
 */
class FrozenFlag(frozen: Boolean) {
    val value = AtomicBoolean(frozen)
}
