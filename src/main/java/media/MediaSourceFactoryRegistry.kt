package media

/**
 * The data source that every media source factory of a loader reads through.
 */
class MediaSourceFactoryRegistry
