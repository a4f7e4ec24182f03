/*
 * Holds small helpers: deleting contacts by id, narrowing stored backup timestamp sets, toggling
 * song playback and stripping a reflection suffix from type text. ContactsDispatcher passes each
 * list of ids it receives to deleteContactIds.
 */
package app.contacts

import android.content.ContentResolver
import android.provider.ContactsContract
import app.datastore.PreferenceKey
import app.datastore.PreferencesState
import audio.SongPlayer
import backup.BackupDateFormat
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection

fun deleteContactIds(resolver: ContentResolver,
    contactIds: List<String>
) {
    // Builds one placeholder per id and deletes every raw contact whose CONTACT_ID is in the list.
    val placeholders = contactIds.joinToString(",") { "?" }
    val selection = "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders)"
    val selectionArgs = contactIds.toTypedArray()
    resolver.delete(ContactsContract.RawContacts.CONTENT_URI, selection, selectionArgs)
}

/**
 * Each set-valued entry is kept only if its set contains the current time formatted by dateFormat,
 * and is then narrowed to that single value. Every other set entry is removed. The number kept is
 * stored under countKey, or countKey is removed when none were kept. The function always returns
 * null.
 */
internal fun PreferencesState.fixLastBackupTime(dateFormat: BackupDateFormat): Any? {
    var nTimestamps = 0L

    asMap().entries
        .forEach { (key, value) ->
            if (value !is Set<*>) return@forEach
            value as Set<String>
            val timestampKey = dateFormat.format(System.currentTimeMillis())
            if (value.contains(timestampKey).not()) {
                remove(key)
                return@forEach
            }
            set(key, setOf(timestampKey))
            nTimestamps++
        }
    if (nTimestamps == 0L) remove(BackupDateFormat.countKey)
    else set(BackupDateFormat.countKey, nTimestamps)
    return null
}

fun SongPlayer.toggleSong(audioIsPlaying: Boolean) {
    // Pauses the player when audio is playing, otherwise calls resume.
    if (audioIsPlaying) audioPlayer?.pause()
    else resume()
}

/**
 * Returns the projection's text without the reflection-unavailable suffix; the receiver is not
 * used.
 */
fun TypeReference.addArgument(
    typeProjection: KTypeProjection
) = typeProjection.toString().removeSuffix(" (Kotlin reflection is not available)")

/**
 * Contact-list action of [kind] 0: deletes the contacts of each id chunk it is given.
 */
class ContactsDispatcher(val kind: Int, val resolver: ContentResolver) : (List<String>) -> Unit {
    override fun invoke(contactIds: List<String>) = deleteContactIds(resolver, contactIds)
}
