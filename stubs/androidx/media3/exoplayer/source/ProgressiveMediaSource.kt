// Stand-in for media3 (a media player library that can't be had here): only the members this code calls.
package androidx.media3.exoplayer.source

import media.ContentTypeResolver
import media.MediaSourceFactoryRegistry
import sources.MediaSourceBase

/** Progressive (plain file) media source; only its factory is used. */
class ProgressiveMediaSource {
    /** Builds progressive media sources reading through [registry] for [resolver]. */
    class Factory(val registry: MediaSourceFactoryRegistry, val resolver: ContentTypeResolver) : MediaSourceBase()
}
