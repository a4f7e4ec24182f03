// Stand-in for media3 (a media player library that can't be had here): only the members this code calls.
package androidx.media3.exoplayer.dash

import media.MediaSourceFactoryRegistry
import sources.MediaSourceBase

/** DASH media source; only its factory is used. */
class DashMediaSource {
    /** Builds DASH media sources that read through [registry]. */
    class Factory(val registry: MediaSourceFactoryRegistry) : MediaSourceBase()
}
