package events

/**
 * The owner of a media source factory loader; it is only kept by the loader.
 */
class EventSource
