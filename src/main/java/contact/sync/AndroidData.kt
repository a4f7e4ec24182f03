/*
 * Nullable Android contact flags, ringtone, timestamp, identifiers and an untyped debug map.
 */
package contact.sync

data class AndroidData(
    val isFavorite: Boolean?,
    val customRingtone: String?,
    val sendToVoicemail: Boolean?,
    val lastUpdatedTimestamp: Long?,
    val identifiers: AndroidIdentifiers?,
    val debugData: Map<*, *>?,
)
