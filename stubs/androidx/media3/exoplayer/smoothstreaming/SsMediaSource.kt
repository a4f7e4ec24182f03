// Stand-in for media3 (a media player library that can't be had here): only the members this code calls.
package androidx.media3.exoplayer.smoothstreaming

import media.MediaSourceFactoryRegistry
import sources.MediaSourceBase

/** SmoothStreaming media source; only its factory is used. */
class SsMediaSource {
    /** Builds SmoothStreaming media sources that read through [registry]. */
    class Factory(val registry: MediaSourceFactoryRegistry) : MediaSourceBase()
}
