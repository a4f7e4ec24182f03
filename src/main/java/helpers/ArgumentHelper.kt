package helpers

import app.datastore.PreferenceKey

/**
 * Makes preference keys by value type; keys are equal by name whatever their type.
 */
object ArgumentHelper {
    fun booleanKey(name: String) = PreferenceKey(name)

    fun longKey(name: String) = PreferenceKey(name)

    fun stringKey(name: String) = PreferenceKey(name)

    fun stringSetKey(name: String) = PreferenceKey(name)
}
