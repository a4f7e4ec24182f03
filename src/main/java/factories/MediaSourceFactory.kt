package factories

import sources.MediaSourceBase

/**
 * Supplies the media source factory for one content type.
 */
interface MediaSourceFactory {
    fun get(): MediaSourceBase
}
