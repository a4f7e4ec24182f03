package builders

import android.content.ContentProviderOperation
import android.provider.ContactsContract

/** Writes a TypeMap pair: TYPE, and LABEL (null clears it). Every data kind shares these columns. */
fun ContentProviderOperation.Builder.withTypeLabel(typeLabel: Pair<Int, String?>): ContentProviderOperation.Builder =
    withValue(ContactsContract.CommonDataKinds.Phone.TYPE, typeLabel.first)
        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, typeLabel.second)

/** Writes LABEL only when there is one. */
fun ContentProviderOperation.Builder.withLabel(label: String?): ContentProviderOperation.Builder =
    if (label == null) this else withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label)

/**
 * Starts a data-row insert of [mimeType] for a raw contact: the given id, or when it is null the
 * raw-contact insert at [rawContactBackRef] of the same batch.
 */
fun newDataInsert(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean, mimeType: String): ContentProviderOperation.Builder =
    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).apply {
        if (rawContactId != null) withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        else withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactBackRef)
    }.withValue(ContactsContract.Data.MIMETYPE, mimeType).withYieldAllowed(yieldAllowed)
