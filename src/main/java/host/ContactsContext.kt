package host

import media.MediaSourceFactoryRegistry

/**
 * What a media source factory loader is built in; it carries the [registry] its factories read
 * through.
 */
class ContactsContext(val registry: MediaSourceFactoryRegistry)
