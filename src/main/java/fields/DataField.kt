package fields

import android.content.ContentProviderOperation

/**
 * A contact field stored as one ContactsContract.Data row.
 */
interface DataField {
    /** The row's insert, for the raw contact given by id or, when null, by batch back-reference. */
    fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean): ContentProviderOperation
}
