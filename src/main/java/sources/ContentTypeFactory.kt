package sources

import androidx.media3.exoplayer.source.ProgressiveMediaSource
import factories.MediaSourceFactory
import media.ContentTypeResolver
import media.MediaSourceFactoryRegistry

/**
 * Kinds 0 to 2 build the factory class in [source] with [registry] as its only argument; kind 3
 * builds a progressive factory for the resolver in [source].
 */
class ContentTypeFactory(
    val source: Any,
    val registry: MediaSourceFactoryRegistry,
    val kind: Int
) : MediaSourceFactory {
    override fun get(): MediaSourceBase =
        if (kind == 3) ProgressiveMediaSource.Factory(registry, source as ContentTypeResolver)
        else (source as Class<out MediaSourceBase>)
            .getConstructor(MediaSourceFactoryRegistry::class.java).newInstance(registry)
}
