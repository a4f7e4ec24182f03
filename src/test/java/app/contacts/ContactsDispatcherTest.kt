/*
 * Exercises three separate helpers under Robolectric: a song player's pause and resume toggle on a
 * shadowed MediaPlayer, the rendering of Kotlin type projections with variance prefixes, and a
 * preferences pass that prunes stored backup stamps down to today's. Each test builds its own
 * inputs and checks only the result it can observe, so no test relies on state left by another.
 */
package app.contacts

import android.media.MediaPlayer
import app.datastore.PreferenceKey
import app.datastore.PreferencesState
import audio.SongPlayer
import backup.BackupDateFormat
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlin.reflect.typeOf
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ContactsDispatcherTest {
    @Test
    fun toggleSongPausesOrResumes() {
        // MediaInfo gives the shadowed source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val player = MediaPlayer().apply { setDataSource("song.mp3"); prepare() }
        val song = SongPlayer(player)
        // False resumes the song and true pauses it, as the assertions that follow show.
        song.toggleSong(false)
        assertTrue(player.isPlaying)
        song.toggleSong(true)
        assertFalse(player.isPlaying)
        // A player built with null must take both calls without throwing.
        SongPlayer(null).run { toggleSong(true); toggleSong(false) }
    }

    @Test
    fun addArgumentRendersTypeArguments() {
        val type = typeOf<Map<in String, out List<Int?>>>() as TypeReference
        // Variance becomes an in or out prefix on the Java class name, and a nullable element type
        // keeps its ? suffix.
        assertEquals(listOf("in java.lang.String", "out java.util.List<java.lang.Integer?>"), type.arguments.map { type.addArgument(it) })
        assertEquals("*", type.addArgument(KTypeProjection.STAR))
    }

    @Test
    fun fixLastBackupTimeKeepsOnlyTodaysStamp() {
        val format = BackupDateFormat()
        val today = format.format(System.currentTimeMillis())
        val (a, b, c) = listOf("a", "b", "c").map(::PreferenceKey)
        // Key a holds today's stamp and an old one, b holds only an old one, and c holds a plain
        // value that the pass must leave alone.
        val state = PreferencesState(mutableMapOf(a to setOf(today, "2001-01-01"), b to setOf("2001-01-01"), c to "x"), false)
        state.fixLastBackupTime(format)
        // Old stamps are dropped, b vanishes once its set is empty, and countKey is written with
        // 1L.
        assertEquals(mapOf(a to setOf(today), c to "x", BackupDateFormat.countKey to 1L), state.asMap())
        state.remove(a)
        state.fixLastBackupTime(format)
        // With no stamp left at all, the second pass also removes countKey and writes nothing new.
        assertEquals(mapOf(c to "x"), state.asMap())
    }
}
