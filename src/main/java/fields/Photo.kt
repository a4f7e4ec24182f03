package fields

/**
 * A contact's photo: the thumbnail and the full-size image, each optional.
 */
data class Photo(val thumbnail: ByteArray? = null, val fullSize: ByteArray? = null, val metadata: ContactSource? = null)
