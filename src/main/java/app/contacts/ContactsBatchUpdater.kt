/*
 * Inserts a list of contacts through the contacts provider in batches and replies with the
 * aggregate contact id of each one, in input order. Each contact's insert operations are added to
 * a shared pending list. When the next contact would push that list past 200 operations, the local
 * flushBatch applies the pending batch first. flushBatch then looks up each new raw contact's
 * contact id with one query, applies flag updates, writes photos and clears the batch lists. A
 * batch goes over 200 operations only when one contact alone needs more. Once a failed id lookup
 * sets the error flag, no further batches run and no success reply is sent.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.contacts3.ContactAccounts
import app.contacts3.ContactOpsBuilder
import contact.sync.Contact
import app.args.ArgumentReader
import accounts.AccountInfo
import results.MethodResult
import app.base.BaseMethodHandler
import database.CacheUtils
import calls.CallRequest
import app.mapper.ContactMapper
import java.util.concurrent.ExecutorService

class ContactsBatchUpdater(
    context: Context,
    executorService: ExecutorService
) : BaseMethodHandler(context, executorService) {

    override fun insertContacts(call: CallRequest, result: MethodResult) {
        val resolver = context.contentResolver
        val rawMaps = ArgumentReader.getRequired(call, "call", result, "result", "contacts") as List<Map<*, *>>
        val contacts = rawMaps.map { ContactMapper.toContact(it) }

        // The explicit account is used only when both name and type are non-empty strings;
        // otherwise, or when there is no account argument, ContactAccounts supplies the resolver's
        // default account.
        val accountArg = call.argument("account") as Map<*, *>?
        val explicitAccount = accountArg?.let {
            val name = it["name"] as? String
            val type = it["type"] as? String
            if (!name.isNullOrEmpty() && !type.isNullOrEmpty()) {
                AccountInfo(type, name)
            } else null
        }
        val account = explicitAccount ?: ContactAccounts.getDefaultAccount(resolver)
        // Gathers contact ids across every flushed batch, so its order matches the input list.
        val orderedIds = mutableListOf<String>()
        val converter = ContactJsonConverters(0)
        var ops = ArrayList<ContentProviderOperation>()
        // Position in ops of each contact's raw contact insert, so results[position].uri carries
        // that contact's new raw contact id.
        var batchRefIndices = ArrayList<Int>()
        var batchContacts = ArrayList<Contact>()
        var batchPhotos = ArrayList<Pair<Int, ByteArray>>() // (contact index in batch, photo bytes)
        // Set only by flushBatch when a contact id lookup fails; from then on no batch is applied
        // and no success reply is sent.
        var error = false

        fun flushBatch() {
            // With no pending operations this returns at once, so the final call after the loop
            // does nothing on empty input.
            if (ops.isEmpty() || error) return

            // Phase 1: Create all raw contacts in this batch
            val results = ContactMapper.applyBatch(resolver, ops)

            // Get all raw contact IDs upfront
            val rawContactIds = batchRefIndices.map { ContentUris.parseId(results[it].uri!!) }

            // Batch query: get contact_id for all raw_contact_ids at once
            val contactIdByRawId: Map<Long, Long> = if (rawContactIds.isEmpty()) {
                emptyMap()
            } else {
                // Uses one placeholder per raw id: three ids give "_id IN (?,?,?)", with the ids
                // passed as string arguments.
                val selection = "${ContactsContract.RawContacts._ID} IN (${rawContactIds.joinToString(",") { "?" }})"
                val selectionArgs = rawContactIds.map { it.toString() }.toTypedArray()
                resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID),
                    selection,
                    selectionArgs,
                    null
                )?.use { cursor ->
                    generateSequence { if (cursor.moveToNext()) cursor else null }
                        .mapNotNull { c ->
                            val rawId = CacheUtils.readNumber(c, ContactsContract.RawContacts._ID)
                            val cid = CacheUtils.readNumber(c, ContactsContract.RawContacts.CONTACT_ID)
                            // Rows missing either column are dropped here, so those raw ids fail
                            // the completeness check below.
                            if (rawId != null && cid != null) rawId to cid else null
                        }.toMap()
                } ?: emptyMap()
            }

            // Verify all raw contacts have valid contact IDs
            if (rawContactIds.any { !contactIdByRawId.containsKey(it) }) {
                // The raw contacts of this batch are already inserted at this point; only the
                // reply and later batches are affected.
                fail(result, "Failed to get contact IDs for ${rawContactIds.count { !contactIdByRawId.containsKey(it) }} raw contact(s)")
                error = true
                return
            }

            // Phase 2: Batch update operations that need the final contact IDs
            val flagOps = batchContacts.zip(rawContactIds).mapNotNull { (contact, rawId) ->
                val contactId = contactIdByRawId[rawId]!!
                // A null from buildFlagsUpdate means the contact needs no flag update, and
                // mapNotNull drops it.
                ContactOpsBuilder.buildFlagsUpdate(contactId, contact)
            }

            // Execute in batches of 200
            flagOps.chunked(200).forEach { chunk ->
                resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(chunk))
            }

            // Phase 3: Insert photos
            batchPhotos.forEach { (index, photoBytes) ->
                val rawId = rawContactIds[index]
                // index is the contact's position in batchContacts, which lines up with
                // rawContactIds because both follow the order in which contacts were added to the
                // batch.
                val photoUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                    ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                )
                // If the provider returns no descriptor, the photo is skipped without an error.
                resolver.openAssetFileDescriptor(photoUri, "rw")?.use { afd ->
                    afd.createOutputStream().use { it.write(photoBytes) }
                }
            }

            // Build result IDs from contact_id (not raw_contact_id)
            rawContactIds.mapTo(orderedIds) { contactIdByRawId[it]!!.toString() }

            // These resets make the next contact's back-reference indices start again from 0.
            ops = ArrayList()
            batchRefIndices = ArrayList()
            batchPhotos = ArrayList()
            batchContacts = ArrayList()
        }

        for (contact in contacts) {
            if (error) return
            // The raw contact insert will sit at this index, and the contact's other operations
            // refer back to it.
            var newRawRef = ops.size
            val built = ContactOpsBuilder.buildInsertOps(contact, account, newRawRef, ops.size, converter)

            // Check if adding this contact's ops would exceed batch limit
            if (ops.isNotEmpty() && ops.size + built.size > 200) {
                // The ops were built against the old ops.size, so they are rebuilt after the
                // flush. For example, with 190 pending ops and a contact needing 15, 205 > 200
                // triggers the flush, and the rebuild uses reference 0.
                flushBatch()
                if (error) return
                newRawRef = ops.size
                val builtAfterFlush = ContactOpsBuilder.buildInsertOps(contact, account, newRawRef, ops.size, converter)
                batchRefIndices.add(newRawRef)
                ops.addAll(builtAfterFlush)
            } else {
                batchRefIndices.add(newRawRef)
                ops.addAll(built)
            }
            batchContacts.add(contact)
            // Prefer the full photo, fall back to the thumbnail
            val photoBytes = contact.photo?.fullSize ?: contact.photo?.thumbnail
            if (photoBytes != null) {
                // Records the contact's position in batchContacts, which flushBatch uses as its
                // index into rawContactIds.
                batchPhotos.add(batchContacts.size - 1 to photoBytes)
            }
        }

        // Flush remaining operations
        flushBatch()
        // On failure, fail has already been sent from flushBatch, so no second reply is made.
        if (!error) success(result, orderedIds)
    }
}
