package sources

/**
 * Base type of the media source factories a loader hands out.
 */
abstract class MediaSourceBase
