package fields

/**
 * Where a field was read from: its ContactsContract.Data row and that row's raw contact.
 */
data class ContactSource(val dataId: String?, val rawContactId: String?) {
    /** Null ids are left out, as JsonMapperFunction(7) reads them back as null. */
    fun toJson(): Map<String, Any?> = buildMap {
        dataId?.let { put("dataId", it) }
        rawContactId?.let { put("rawContactId", it) }
    }
}
