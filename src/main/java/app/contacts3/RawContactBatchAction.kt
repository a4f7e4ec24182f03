/*
 * Returns a lambda that reads one batch of contact IDs from RawContacts into a shared map, fixed
 * with the resolver and mode by the outer function. Callers chunk their ID lists and invoke the
 * lambda once per chunk. Mode 0 groups non-empty accounts per contact. Other modes append raw
 * contact IDs, but only to lists the caller has already placed in the map.
 */
package app.contacts3

import android.content.ContentResolver
import android.provider.ContactsContract
import accounts.AccountInfo
import database.CacheUtils.getLong
import database.CacheUtils.getString

/**
 * Reads one batch of contact IDs from RawContacts into [usedMap].
 *
 * @param usedMap - MutableMap<String, ...> — which inner type depends on [mode]:
 * - mode 0: mutableMapOf<String, MutableSet<AccountInfo>>(); the accounts of each contact are collected
 * - other modes: mutableMapOf<String, MutableList<Long>?>(); raw contact IDs are appended to existing lists
 */
val RawContactBatchAction =  fun (resolver: ContentResolver, usedMap: MutableMap<String, *>, mode: Int) = { batch: List<String> ->
    if (mode == 0) {

        val cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME),
            "${ContactsContract.RawContacts.CONTACT_ID} IN (${batch.joinToString(",") { "?" }}) " +
                    "AND ${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NOT NULL " +
                    "AND ${ContactsContract.RawContacts.ACCOUNT_NAME} IS NOT NULL",
            batch.toTypedArray(), null)

        // Unchecked cast: the map's value type must match the mode, as described above.
        @Suppress("UNCHECKED_CAST")
        val map = usedMap as MutableMap<String, MutableSet<AccountInfo>>

        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    // In a do-while, continue jumps to the moveToNext condition, so skipped rows
                    // still advance the cursor.
                    val cid = c.getString(ContactsContract.RawContacts.CONTACT_ID) ?: continue
                    val type = c.getString(ContactsContract.RawContacts.ACCOUNT_TYPE)
                    val name = c.getString(ContactsContract.RawContacts.ACCOUNT_NAME)
                    if (!name.isNullOrEmpty() && !type.isNullOrEmpty())
                        // getOrPut creates a set on a contact's first qualifying row. The set
                        // removes repeats when one contact has several raw contacts on the same
                        // account, as far as AccountInfo equality allows.
                        map.getOrPut(cid) { mutableSetOf() }.add(AccountInfo(type, name))
                } while (c.moveToNext())
            }
        }
    } else {

        // Unlike mode 0, there is no account filter here: every raw contact of the batch's
        // contacts is returned.
        val cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.CONTACT_ID} IN (${batch.joinToString(",") { "?" }})",
            batch.toTypedArray(), null)

        @Suppress("UNCHECKED_CAST")
        val map = usedMap as MutableMap<String, MutableList<Long>?>

        cursor?.use { c ->
            if (c.moveToFirst()) do {
                val cid = c.getString(ContactsContract.RawContacts.CONTACT_ID) ?: continue
                val rid = c.getLong(ContactsContract.RawContacts._ID) ?: continue
                // Rows whose contact has no entry, or a null one, are dropped. The caller must
                // seed map[cid] with a list for every contact it wants filled.
                map[cid]?.add(rid)
            } while (c.moveToNext())
        }
    }
}
