/*
 * Defines an event field whose insert writes START_DATE, plus type and label, into an Event data
 * row.
 */
package fields

import app.contacts3.ContactOpsBuilder
import labels.TypeLabel
import typemap.EventTypeMap
import android.provider.ContactsContract.CommonDataKinds.Event as EventKind

/**
 * eventDate pads month and day to two digits; a null year makes START_DATE begin with "--" instead
 * of a four-digit year.
 */
data class Event(val year: Int?, val month: Int, val day: Int, val type: TypeLabel, val metadata: ContactSource?) : DataField {
    /** START_DATE as Android stores it: "yyyy-MM-dd", or "--MM-dd" without a year. */
    fun eventDate(): String = (year?.let { "%04d-".format(it) } ?: "--") + "%02d-%02d".format(month, day)

    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, EventKind.CONTENT_ITEM_TYPE, typedValues(EventTypeMap, type).apply {
            ContactOpsBuilder.putTrimmedString(this, EventKind.START_DATE, eventDate())
        })
}
