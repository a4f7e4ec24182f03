package app.tasks

import audio.AudioCallback

/**
 * Runs one deferred action, chosen by kind, on the given target.
 * Kind 19 tells an audio callback that its track has been released.
 */
class TaskRunnable(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            19 -> (target as AudioCallback).onAudioTrackReleased()
        }
    }
}
