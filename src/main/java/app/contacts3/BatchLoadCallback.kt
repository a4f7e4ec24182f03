/*
 * Turns each chunk of contact ids into Contact objects, working through the shared cacheByKey map
 * of MutableContact entries. Each call may first hand the chunk and cacheByKey to
 * ContactLoader.loadData, then sets accounts and, if asked, identifiers on the cached entries, and
 * only after that converts them, so the converted contacts carry those values. BatchLoadCallback
 * appends to a list in chunk order and passes an account to loadData; BatchLoadIntoMapCallback
 * keys results by contact id and passes the chunk's raw contact ids instead.
 */
package app.contacts3

import android.content.ContentResolver
import app.contacts2.MutableContact
import accounts.AccountInfo
import contact.sync.Contact
import java.util.ArrayList
import java.util.LinkedHashMap

class BatchLoadCallback(
    val pendingKeys: Set<String>,
    val skipLoad: Boolean,
    val resolver: ContentResolver,
    val account: AccountInfo?,
    val properties: Set<String>,
    val mimeTypes: List<String>,
    val cacheByKey: LinkedHashMap<String, MutableContact>,
    val result: ArrayList<Contact>
) : (List<String>) -> Unit {

    override fun invoke(contactIds: List<String>) {
        // Loading is skipped when no keys are pending or skipLoad is set, and the chunk is then
        // built only from entries already in cacheByKey.
        if (pendingKeys.isNotEmpty() && !skipLoad) {
            ContactLoader.loadData(
                resolver,
                null,
                contactIds,
                null,
                account,
                properties,
                mimeTypes,
                pendingKeys,
                cacheByKey
            )
        }
        val accountsByLookup = ContactAccounts.getAccountsForContacts(resolver, contactIds)
        // Ids with no cache entry are passed over; a cached id missing from accountsByLookup gets
        // an empty list, not its previous accounts.
        contactIds.forEach { key ->
            cacheByKey[key]?.accounts = accountsByLookup[key] ?: emptyList()
        }
        if ("identifiers" in properties) {
            ContactLoader.loadIdentifiers(resolver, contactIds, cacheByKey)
        }
        // Ids without a cache entry yield nothing, so a chunk of 5 ids with 3 cached entries adds
        // 3 contacts.
        val chunkResults = contactIds.mapNotNull { contactId ->
            cacheByKey[contactId]?.toContact(properties, resolver)
        }
        result.addAll(chunkResults)
    }

}

class BatchLoadIntoMapCallback(
    val pendingKeys: Set<String>,
    val skipLoad: Boolean,
    val resolver: ContentResolver,
    val properties: Set<String>,
    val mimeTypes: List<String>,
    val cacheByKey: LinkedHashMap<String, MutableContact>,
    val rawIdsByContact: Map<String, List<Long>>,
    val result: LinkedHashMap<String, Contact>
) : (List<String>) -> Unit {

    override fun invoke(contactIds: List<String>) {
        // Raw ids are collected in contact order; an id missing from rawIdsByContact adds none.
        val rawIds = ArrayList<Long>()
        for (contactId in contactIds) {
            rawIds.addAll(rawIdsByContact[contactId] ?: emptyList())
        }
        if (pendingKeys.isNotEmpty() && !skipLoad) {
            ContactLoader.loadData(
                resolver,
                null,
                contactIds,
                rawIds,
                null,
                properties,
                mimeTypes,
                pendingKeys,
                cacheByKey
            )
        }
        val accountsByLookup = ContactAccounts.getAccountsForContacts(resolver, contactIds)
        contactIds.forEach { key ->
            cacheByKey[key]?.accounts = accountsByLookup[key] ?: emptyList()
        }
        if ("identifiers" in properties) {
            ContactLoader.loadIdentifiers(resolver, contactIds, cacheByKey)
        }
        // A contact id repeated within or across chunks replaces the earlier entry, because result
        // is keyed by id.
        for (contactId in contactIds) {
            cacheByKey[contactId]?.let { cached ->
                result[contactId] = cached.toContact(properties, resolver)
            }
        }
    }

}
