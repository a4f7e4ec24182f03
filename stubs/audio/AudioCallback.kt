// Stand-in for a media player's audio-sink listener (outside code that can't be had here): only the member this code
// calls.
package audio

/**
 * Told when an audio track has been released.
 */
fun interface AudioCallback {
    fun onAudioTrackReleased()
}
