/*
 * Removes a contact's photos in two steps: a batch delete of the contact's photo data rows, then,
 * for each raw contact, an attempt to blank and delete its display photo. The first step can throw
 * the declared exceptions. Failures in the second step are caught per raw contact, so one failure
 * does not stop the others.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.OperationApplicationException
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract

object ContactPhotoUtils {

    /** Delete photo rows from ContactsContract Data and clear display_photo for raw contacts. */
    @JvmStatic
    @Throws(OperationApplicationException::class, RemoteException::class)
    fun deletePhotos(
        contentResolver: ContentResolver,
        contactId: Long,
        rawContactIds: List<Long>
    ) {
        // One delete covers every photo row of the contact, matched on the contact id and the
        // photo MIME type.
        val dataOps = listOf(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                    arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                )
                .build()
        )
        when {
            dataOps.isNotEmpty() -> {
                // Each chunk of at most 200 operations is copied into an ArrayList, the type
                // applyBatch takes, and sent to the contacts authority.
                dataOps.chunked(200).forEach { batch ->
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
                }
            }
        }

        // Clear display_photo per raw contact where supported; the delete is skipped if clearing fails
        rawContactIds.forEach { rid ->
            val uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rid)

            val base = Uri.withAppendedPath(uri, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
            runCatching {
                // The photo is opened read-write and an empty byte array is written to it; a null
                // descriptor skips the write, but the delete below still runs.
                contentResolver.openAssetFileDescriptor(base, "rw")?.use { afd ->
                    afd.createOutputStream().use { out -> out.write(ByteArray(0)) }
                }
                // The delete runs in the same runCatching block as the write, so an exception from
                // the open or write skips it.
                contentResolver.delete(base, null, null)
            }
        }
    }
}
