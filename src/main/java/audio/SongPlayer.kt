package audio

import android.media.MediaPlayer

/**
 * Plays one song through [audioPlayer]; with no player there is nothing to play.
 */
class SongPlayer(var audioPlayer: MediaPlayer?) {
    /** Starts playback again where it was paused. */
    fun resume() {
        audioPlayer?.start()
    }
}
