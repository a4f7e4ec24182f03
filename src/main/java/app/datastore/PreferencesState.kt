package app.datastore

/**
 * Preference values by key. A frozen state throws on [set], [setUnchecked] and [remove].
 */
class PreferencesState(
    private val preferencesMap: MutableMap<PreferenceKey, Any?> = LinkedHashMap(),
    frozen: Boolean = true
) {
    val flagHolder = FrozenFlag(frozen)

    /** A copy of the entries, so the state may change while the copy is walked. */
    fun asMap(): Map<PreferenceKey, Any?> = LinkedHashMap(preferencesMap)

    fun set(key: PreferenceKey, value: Any?) = setUnchecked(key, value)

    /** Stores [value] under [key]; a set is stored as a copy of its own. */
    fun setUnchecked(key: PreferenceKey, value: Any?) {
        checkNotFrozen()
        preferencesMap[key] = if (value is Set<*>) value.toSet() else value
    }

    fun remove(key: PreferenceKey): Any? {
        checkNotFrozen()
        return preferencesMap.remove(key)
    }

    private fun checkNotFrozen() = check(!flagHolder.value.get()) { "Preferences are frozen" }

    override fun toString(): String =
        preferencesMap.entries.joinToString(",\n", "{\n", "\n}", transform = PropertyFormatter)
}
