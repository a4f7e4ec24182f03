package media

/**
 * Marks a source that turns a content type into its media source factory.
 */
interface ContentTypeResolver
