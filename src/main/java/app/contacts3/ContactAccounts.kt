/*
 * Reads account and raw-contact membership from the RawContacts table through ContentResolver
 * queries, and picks which raw contact of a contact should receive writes. Account lookups come in
 * a single-contact form and a batched form, which hands each 900-ID chunk to RawContactBatchAction
 * in mode 0. Both forms reduce AccountInfo values to key() strings. findPrimaryRawContactId counts
 * the raw contact IDs named in a Contact's field metadata, and can fall back to queryRawContactIds
 * with the account returned by the caller's getDefaultAccount lambda. idSelection builds a
 * Data-table filter from raw contact ID strings.
 */
package app.contacts3

import android.content.ContentResolver
import android.os.Build
import android.provider.ContactsContract
import contact.sync.Contact
import accounts.AccountInfo
import database.CacheUtils.getLong
import database.CacheUtils.getString
import fields.ContactSource

/**
 * Utilities for reading account membership and resolving which raw contact
 * to target for a save operation.
 */
object ContactAccounts {

    // ========================================================================
    // Batched Account Queries
    // ========================================================================
    /**
     * Returns the distinct account keys that a contact belongs to.
     */
    fun getAccountsForContact(contentResolver: ContentResolver, contactId: String): List<String> =
        contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME),
            "${ContactsContract.RawContacts.CONTACT_ID} = ? AND ${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NOT NULL AND ${ContactsContract.RawContacts.ACCOUNT_NAME} IS NOT NULL",
            arrayOf(contactId), null)?.use { c ->
            mutableListOf<AccountInfo?>().apply {
                if (c.moveToFirst()) {
                    do {
                        val type = c.getString(ContactsContract.RawContacts.ACCOUNT_TYPE)
                        val name = c.getString(ContactsContract.RawContacts.ACCOUNT_NAME)
                        // The SQL already excludes null account columns; this check also drops
                        // empty strings. The toSet below then removes repeats when a contact has
                        // several raw contacts on the same account.
                        val info = if (!name.isNullOrEmpty() && !type.isNullOrEmpty())
                            AccountInfo(type, name)
                        else
                            null
                        add(info)
                    } while (c.moveToNext())
                }
            }.filterNotNull().toSet().map { it.key() }
        }.orEmpty()


    /** Batch variant — one round-trip per 900 IDs. */
    fun getAccountsForContacts(resolver: ContentResolver, contactIds: List<String>): Map<String, List<String>> {
        // Returning early also avoids building an "IN ()" clause with no placeholders.
        if (contactIds.isEmpty()) return emptyMap()
        val accountMap = mutableMapOf<String, MutableSet<AccountInfo>>()

        // Query the contact IDs in chunks of 900
        val batchAccumulator = RawContactBatchAction(resolver, accountMap, 0)
        // Chunking keeps each IN list's placeholder count under SQLite's bound-parameter limit.
        // For example, 2000 IDs run as three queries of 900, 900 and 200, all filling the same
        // accountMap.
        contactIds.chunked(900).forEach{ batchAccumulator(it) }

        // Contacts with no raw contact carrying a non-empty account type and name never get an
        // entry, so they are absent from the result rather than mapped to an empty list.
        return accountMap.mapValues { (_, accounts) -> accounts.map { it.key() } }
    }


    /**
     * Returns the system default account for new contacts, or null if unavailable.
     *
     * Resolution chain:
     *  1. API 36+ -- RawContacts.DefaultAccount.getDefaultAccountForNewContacts()
     *  2. API 33+ -- Settings.getDefaultAccount()
     *  3. Below API 33 |  null -- caller skips the pre-selection logic
     */
    fun getDefaultAccount(contentResolver: ContentResolver): AccountInfo? {
        if (Build.VERSION.SDK_INT >= 36) {
            // Reflection is used for the API 36 method; any reflection exception propagates to the
            // caller. If the returned account is null or has an empty name or type, execution
            // falls through to the Settings lookup below, which also applies on 36+.
            val defaultAccount = Class.forName("android.provider.ContactsContract\$RawContacts\$DefaultAccount")
                .getMethod("getDefaultAccountForNewContacts", ContentResolver::class.java).invoke(null, contentResolver)
            (defaultAccount.javaClass.getMethod("getAccount").invoke(defaultAccount) as android.accounts.Account?)?.takeIf { it.name.isNotEmpty() && it.type.isNotEmpty() }?.let { return AccountInfo(it.type, it.name) }
        }

        // Below TIRAMISU (API 33) no query is made and the result is null.
        @Suppress("DEPRECATION")
        val account = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContactsContract.Settings.getDefaultAccount(contentResolver) else null
        return account?.takeIf { it.name.isNotEmpty() && it.type.isNotEmpty() }?.let { AccountInfo(it.type, it.name) }
    }

    // ========================================================================
    // Raw Contact ID Resolution
    // ========================================================================
    /**
     * Selects the raw contact ID that should receive writes for this contact: the one most of the
     * contact's fields come from, else the first on the default account, else the first given.
     */
    fun findPrimaryRawContactId(contentResolver: ContentResolver, contact: Contact, contactId: String, rawContactIds: List<Long>, getDefaultAccount: () -> AccountInfo?): Long {
        // An empty rawContactIds list makes this block yield null, which sends control to the
        // default-account fallback below.
        return rawContactIds.takeIf { it.isNotEmpty() }?.let { rids ->
            val ridsStr = rids.map { it.toString() }.toSet()
            val matchCount = rids.associateWith { 0 }.toMutableMap()

            // Counts a field only when its metadata's rawContactId string matches one of the
            // candidate IDs exactly. For example, "010" does not match 10, because the comparison
            // is made against the decimal strings of rids.
            val countMatch = fun(source: ContactSource?) {
                val sid = source?.rawContactId
                if (sid != null && sid in ridsStr) sid.toLongOrNull()?.takeIf { it in rids }?.let { rid -> matchCount[rid] = matchCount.getOrElse(rid) { 0 } + 1 }
            }

            // Each name, phone, email, address and other item contributes at most one vote, to the
            // raw contact its metadata names.
            contact.run { name?.metadata?.let { countMatch(it) }
                phones.forEach { countMatch(it.metadata) }
                emails.forEach { countMatch(it.metadata) }
                addresses.forEach { countMatch(it.metadata) }
                organizations.forEach { countMatch(it.metadata) }
                websites.forEach { countMatch(it.metadata) }
                socialMedias.forEach { countMatch(it.metadata) }
                events.forEach { countMatch(it.metadata) }
                relations.forEach { countMatch(it.metadata) }
                notes.forEach { countMatch(it.metadata) }
            }

            // Every candidate starts at 0, so maxByOrNull returns a key whenever rawContactIds is
            // non-empty. Ties, including all-zero counts, go to the earliest ID, because
            // associateWith keeps insertion order. For example, with rids [10, 20], a name from 10
            // and two phones from 20, the counts are 10→1 and 20→2, so 20 is returned.
            matchCount.maxByOrNull { it.value }?.key
        }
            ?: getDefaultAccount()?.let { defaultAcct ->
                queryRawContactIds(defaultAcct, contentResolver, contactId).firstOrNull() }
            ?: rawContactIds.first()
    }

    // ========================================================================
    // Raw Contact Queries
    // ========================================================================
    /**
     * Returns all raw contact IDs on the given [account], optionally limited to [contactId].
     */
    fun queryRawContactIds(account: AccountInfo, contentResolver: ContentResolver, contactId: String? = null): List<Long> {
        val selections = mutableListOf(
            "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?",
            "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?"
        )
        val args = mutableListOf(account.type, account.name)
        // With contactId given, the result is limited to that contact's raw contacts on the
        // account; without it, every raw contact on the account is returned.
        contactId?.let { selections.add("${ContactsContract.RawContacts.CONTACT_ID} = ?"); args.add(it) }

        return contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
            selections.joinToString(" AND "), args.toTypedArray(), null)?.use { c ->
            mutableListOf<Long?>().apply {
                if (c.moveToFirst()) do add(c.getLong(ContactsContract.RawContacts._ID)) while (c.moveToNext())
            }.filterNotNull()
        }.orEmpty()
    }


    /**
     * The reverse of queryRawContactIds: contact is required and account optional. A null account
     * returns all raw contacts of the contact, whatever account they belong to.
     */
    fun queryRawContactIdsByContact(account: AccountInfo?, contentResolver: ContentResolver, contactId: String): List<Long> {
        val sels = mutableListOf("${ContactsContract.RawContacts.CONTACT_ID} = ?")
        val args = mutableListOf(contactId)
        account?.let { sels.add("${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?"); args.add(it.type)
            sels.add("${ContactsContract.RawContacts.ACCOUNT_NAME} = ?"); args.add(it.name) }
        return contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
            sels.joinToString(" AND "), args.toTypedArray(), null)?.use { c ->
                mutableListOf<Long?>().apply { if (c.moveToFirst()) do add(c.getLong(ContactsContract.RawContacts._ID)) while (c.moveToNext())
            }.filterNotNull()
        }.orEmpty()
    }

    /**
     * Null or empty input gives a Selection with both parts null, meaning no filter. For example,
     * ["5","7"] gives "RAW_CONTACT_ID IN (?,?)" with args ["5","7"].
     */
    fun idSelection(rids: List<String>?): Selection =
        if (rids.isNullOrEmpty()) Selection(null, null) else
            Selection("${ContactsContract.Data.RAW_CONTACT_ID} IN (${rids.joinToString(",") { "?" }})", rids.toTypedArray())

}
