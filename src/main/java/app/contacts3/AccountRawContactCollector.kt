/*
 * Returns a lambda that queries RawContacts for one account and one batch of contact IDs, and adds
 * the results to a collection the caller supplies. The outer function fixes the resolver, the
 * account, the target collection and the mode. Each call of the returned lambda handles one batch,
 * so the same collection builds up across batches. Mode 0 reads CONTACT_ID and adds string IDs
 * with repeats removed; any other mode reads _ID and adds raw contact IDs as Long values, repeats
 * included.
 */
package app.contacts3

import android.content.ContentResolver
import android.provider.ContactsContract
import accounts.AccountInfo
import database.CacheUtils.getLong
import database.CacheUtils.getString

/**
 * Collects, for one batch of contact IDs on [account], either the distinct contact IDs (mode 0)
 * or the raw contact IDs (other modes) into [collection].
 */
val AccountRawContactCollector = fun(
    resolver: ContentResolver,
    account: AccountInfo,
    collection: MutableCollection<*>,
    mode: Int
) = { batch: List<String> ->
    val selections = mutableListOf(
        "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?",
        "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
        "${ContactsContract.RawContacts.CONTACT_ID} IN (${batch.joinToString(",") { "?" }})"
    )

    val selectionArgs = mutableListOf(account.type, account.name)
    selectionArgs.addAll(batch)

    if (mode == 0) {
        val cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            selections.joinToString(" AND "),
            selectionArgs.toTypedArray(),
            null
        )

        // The cast is unchecked, so the caller must pass a String collection for mode 0. Because
        // of erasure, a wrong element type shows up only later, when the elements are read.
        @Suppress("UNCHECKED_CAST")
        val contactIds = collection as MutableCollection<String>

        // A null cursor adds nothing. toSet removes repeats within this batch only; whether
        // repeats across batches collapse depends on the collection passed in.
        contactIds.addAll(cursor?.use { c ->

            mutableListOf<String?>().apply {

                if (c.moveToFirst()) {

                    do add(c.getString(ContactsContract.RawContacts.CONTACT_ID)) while (c.moveToNext())
                }

            }.filterNotNull().toSet()
        }.orEmpty())
    } else {
        val cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID),
            selections.joinToString(" AND "),
            selectionArgs.toTypedArray(),
            null
        )

        // Unchecked as above: any mode other than 0 needs a Long collection.
        @Suppress("UNCHECKED_CAST")
        val rawContactIds = collection as MutableCollection<Long>

        rawContactIds.addAll(cursor?.use { c ->

            mutableListOf<Long?>().apply {

                if (c.moveToFirst()) {

                    do add(c.getLong(ContactsContract.RawContacts._ID)) while (c.moveToNext())
                }

            }.filterNotNull()
        }.orEmpty())
    }
}
