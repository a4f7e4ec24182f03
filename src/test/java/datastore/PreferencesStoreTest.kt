/*
 * Exercises the preferences store created by PreferenceDataStoreDelegate, migration from
 * SharedPreferences, the cleanup check and the text form of a state. Two delegates open the same
 * "prefs" file on different scopes, so a value written through one can be read back through the
 * other once the first scope is cancelled. States from transform and migrate come back frozen and
 * throw IllegalStateException on change.
 */
package datastore

import android.content.Context
import app.datastore.*
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sharedprefs.SharedPreferencesView

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = PreferenceKey("k")
    /**
     * Has its own Job, so the test can cancel this store's scope before opening the second one.
     */
    private val scope1 = CoroutineScope(Dispatchers.IO + Job())
    private fun delegate(scope: CoroutineScope) = PreferenceDataStoreDelegate("prefs", null, { emptyList<Any>() }, scope)
    private val Context.store1 by delegate(scope1)
    private val Context.store2 by delegate(CoroutineScope(Dispatchers.IO))

    @Test
    fun storeWritesFreezesAndReadsBack() = runBlocking {
        val store = app.store1
        // The application and its base context get the same store instance.
        assertSame(store, app.baseContext.store1)
        val written = store.transform { PreferencesState(it.asMap().toMutableMap(), false).apply { set(key, "v") } }
        assertThrows(IllegalStateException::class.java) { written.set(key, "w") }
        assertEquals("v", store.data.first().asMap()[key])
        assertTrue(File(app.filesDir, "datastore/prefs.preferences_pb").isFile)
        // Only after scope1 is cancelled and joined does the second delegate on the same name read
        // "v" back from the file.
        scope1.coroutineContext[Job]!!.cancelAndJoin()
        assertEquals(mapOf(key to "v"), app.store2.data.first().asMap())
    }

    @Test
    fun migrationCopiesAllowedTypedValuesWithoutOverwriting() = runBlocking {
        val prefs = app.getSharedPreferences("old", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("b", true).putFloat("f", 1.5f).putInt("i", 2).putLong("l", 3L)
            .putString("s", "new").putStringSet("set", setOf("x")).putString("skipped", "y").commit()
        // The existing "s" must survive, since migration does not overwrite present keys.
        val current = PreferencesState(mutableMapOf(PreferenceKey("s") to "kept"))
        val keys = setOf("b", "f", "i", "l", "s", "set")
        val migrated = SharedPreferencesMigration(SharedPreferencesView(prefs, keys), current).migrate()
        val expected = mapOf("b" to true, "f" to 1.5f, "i" to 2, "l" to 3L, "s" to "kept", "set" to setOf("x"))
        assertEquals(expected, migrated.asMap().mapKeys { it.key.name })
        assertThrows(IllegalStateException::class.java) { migrated.remove(key) }
        // A null key set migrates every key, giving 7 entries, with "skipped" included.
        assertEquals(7, SharedPreferencesMigration(SharedPreferencesView(prefs, null), current).migrate().asMap().size)
    }

    @Test
    fun cleanUpWhenAKeyIsGoneOrAllKeys() = runBlocking {
        val state = PreferencesState(mutableMapOf(key to 1))
        // With allKeys cleanup is always due; the set {"k"} and the empty set give false; {"k",
        // "gone"} gives true.
        assertTrue(MigrationCleanupCheck(MigrationKeys.allKeys).shouldCleanUp(state))
        assertFalse(MigrationCleanupCheck(setOf("k")).shouldCleanUp(state))
        assertFalse(MigrationCleanupCheck(HashSet()).shouldCleanUp(state))
        assertTrue(MigrationCleanupCheck(setOf("k", "gone")).shouldCleanUp(state))
    }

    @Test
    fun formatterPrintsOneLinePerEntry() {
        // Byte arrays print as comma-separated bytes; a whole state prints in braces, one indented
        // entry per line, with null written as "null".
        assertEquals("  k = 1, -2", PropertyFormatter(mapOf(key to byteArrayOf(1, -2)).entries.first()))
        assertEquals("{\n  k = null,\n  n = 1\n}", PreferencesState(mutableMapOf(key to null, PreferenceKey("n") to 1)).toString())
    }
}
