package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.contacts3.BatchLoadIntoMapCallback
import app.contacts3.ContactAccounts
import app.contacts3.ContactLoader
import app.contacts3.ContactOpsBuilder
import app.contacts3.ContactPhotoUtils
import app.contacts3.ContactProperties
import app.contacts3.RawContactBatchAction
import app.args.ArgumentReader
import callbacks.IdGenerator
import calls.CallRequest
import contact.sync.Contact
import app.base.BaseMethodHandler
import app.mapper.ContactMapper
import results.MethodResult
import java.util.concurrent.ExecutorService

/**
 * Applies field changes and photos to existing contacts. Every contact must first be read with the
 * same set of properties.
 */
class ContactsUpdater(context: Context, executor: ExecutorService) : BaseMethodHandler(context, executor) {
    override fun updateContacts(call: CallRequest, result: MethodResult) {
        @Suppress("UNCHECKED_CAST")
        val contactsList = ArgumentReader.getRequired(call, "call", result, "result", "contacts") as List<Map<String, Any?>>
        val cr = context.contentResolver

        // Contacts without an id are left out of the lookups below. If none has an id, the call
        // succeeds without writing anything.
        val contacts = contactsList.map { ContactMapper.toContact(it) }
        val contactIds = contacts.mapNotNull { it.id }
        if (contactIds.isEmpty()) {
            success(result, null)
            return
        }

        // Validate that all contacts have metadata and get the properties set
        // Since we use the same properties parameter for all contacts, their metadata should be the same
        val properties = if (contacts.isEmpty()) {
            emptySet()
        } else {
            // Metadata problems are thrown as exceptions rather than reported through fail().
            val firstMetadata = contacts.first().metadata
                ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
            val firstProperties = firstMetadata.properties
            if (firstProperties.isEmpty()) {
                throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
            }

            // Verify all contacts have the same properties
            contacts.drop(1).forEach { contact ->
                val metadata = contact.metadata
                    ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
                val contactProperties = metadata.properties
                if (contactProperties.isEmpty()) {
                    throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
                }
                // Comparing the property sets ignores their order, but the sets must match
                // exactly.
                if (contactProperties != firstProperties) {
                    throw IllegalStateException("All contacts must have the same set of properties in metadata. All contacts must be fetched with the same properties parameter.")
                }
            }
            firstProperties
        }

        // Map each contact ID to the IDs of its raw contacts, loaded in chunks of 900 contact IDs
        val rawContactIdsMap: Map<String, MutableList<Long>> = if (contactIds.isEmpty()) {
            emptyMap()
        } else {
            // Every id starts with an empty list, so the check below can tell which ids got no raw
            // contacts. Duplicate ids share one entry.
            val idsMap = LinkedHashMap<String, MutableList<Long>>()
            for (contactId in contactIds) {
                idsMap[contactId] = ArrayList()
            }
            val loadAction = RawContactBatchAction(cr, idsMap, 1)
            // For example, 2000 ids are loaded in three calls of 900, 900 and 200.
            contactIds.chunked(900).forEach { loadAction.invoke(it) }
            idsMap
        }

        // Validate that all contacts have raw contact IDs found
        val contactsWithoutRawContactIds = contactIds.filter { contactId ->
            val rawContactIds = rawContactIdsMap[contactId] ?: emptyList()
            rawContactIds.isEmpty()
        }
        if (contactsWithoutRawContactIds.isNotEmpty()) {
            fail(
                result,
                "No raw contacts found for contact(s): ${
                    contactsWithoutRawContactIds.joinToString(
                        ", "
                    )
                }"
            )
            return
        }

        // Load the current state of the contacts for the properties being updated
        val existingContacts: Map<String, Contact> = if (contactIds.isEmpty()) {
            emptyMap()
        } else {
            val loadedContacts = LinkedHashMap<String, Contact>()
            val fields = ContactProperties.dataProperties(properties)
            val thumbnailOnly = ContactLoader.isThumbnailOnly(fields)
            val columns = ContactProperties.mimeTypes(properties)
            val contactRows = ContactLoader.loadContactRows(cr, contactIds, properties, thumbnailOnly)
            // With no rows loaded, every id is reported as missing below.
            if (contactRows.isEmpty()) {
                emptyMap()
            } else {
                val loadCallback = BatchLoadIntoMapCallback(
                    fields,
                    thumbnailOnly,
                    cr,
                    properties,
                    columns,
                    contactRows,
                    rawContactIdsMap,
                    loadedContacts
                )
                contactIds.chunked(900).forEach { loadCallback.invoke(it) }
                loadedContacts
            }
        }

        // Validate that all contacts exist (fail if any are missing)
        val missingContactIds = contactIds.filter { contactId ->
            !existingContacts.containsKey(contactId)
        }
        if (missingContactIds.isNotEmpty()) {
            fail(
                result,
                "Contact(s) not found: ${missingContactIds.joinToString(", ")}"
            )
            return
        }

        var allOperationsBatch: MutableList<ContentProviderOperation> = ArrayList()
        val photoDataList = ArrayList<Pair<Long, ByteArray>>()
        // Track thumbnail deletions: (contactId, rawContactIds)
        val thumbnailDeletionsList = ArrayList<Pair<Long, List<Long>>>()
        var hasError = false

        // Applies the pending operations in chunks of at most 200 per applyBatch() call.
        // On failure the error is reported once and no further operations are applied.
        fun applyPendingBatch() {
            // Does nothing when nothing is pending or after a failure, so fail() is reported only
            // once.
            if (allOperationsBatch.isNotEmpty() && !hasError) {
                try {
                    // For example, 450 operations are applied in three calls of 200, 200 and 50.
                    // Chunks applied before a failing one stay applied.
                    for (batch in allOperationsBatch.chunked(200)) {
                        cr.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
                    }
                } catch (e: Exception) {
                    fail(result, "Failed to apply batch: ${e.message}")
                    hasError = true
                }
                // The pending list is cleared even after a failure.
                allOperationsBatch = ArrayList()
            }
        }

        val accountInfo = ContactAccounts.getDefaultAccount(cr)

        // Phase 1: Collect all operations and photo data
        for (contact in contacts) {
            // The result was already failed, so returning here must not report success.
            if (hasError) {
                return
            }

            // Reaching a contact without an id ends the update. Batches already applied for
            // earlier contacts stay applied.
            val contactId = contact.id ?: run {
                fail(result, "Contact ID is required for update")
                hasError = true
                return
            }

            // Not null here: every id got a list, and any id whose list was empty ended the call.
            val rawContactIds = rawContactIdsMap[contactId]!!
            val existingContact = existingContacts[contactId]!!

            // Find the primary raw contact ID the contact's fields are written to
            val primaryRawContactId = ContactAccounts.findPrimaryRawContactId(
                cr,
                existingContact,
                contactId,
                rawContactIds,
                IdGenerator(1, accountInfo)
            )

            val contactOps = ContactOpsBuilder.buildSyncOps(
                cr,
                existingContact,
                contact,
                properties,
                primaryRawContactId
            )

            // Check if adding these operations would exceed batch limit
            // If so, execute current batch first
            if (allOperationsBatch.isNotEmpty() && contactOps.size + allOperationsBatch.size > 200) {
                applyPendingBatch()
                if (hasError) {
                    return
                }
            }

            allOperationsBatch.addAll(contactOps)

            // Collect photo data for writing after the batch; if the new contact has no photo
            // but the existing contact has one, remember it for deletion
            val photo = contact.photo
            // The display photo is preferred over the thumbnail.
            val photoData = photo?.fullSize ?: photo?.thumbnail
            if (photoData != null) {
                photoDataList.add(Pair(primaryRawContactId, photoData))
            } else {
                val existingPhoto = existingContact.photo
                if (existingPhoto?.thumbnail != null || existingPhoto?.fullSize != null) {
                    // Throws NumberFormatException if the contact id is not numeric.
                    thumbnailDeletionsList.add(Pair(contactId.toLong(), rawContactIds))
                }
            }
        }

        // Apply any remaining operations
        applyPendingBatch()

        // Phase 2: Write photo data after the operations are applied
        if (!hasError) {
            // Photos are written only after all operations succeeded. If no descriptor is
            // returned, that photo is skipped without an error. Exceptions while writing are not
            // caught here.
            for ((rawContactId, photoData) in photoDataList) {
                val photoUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                    ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                )
                cr.openAssetFileDescriptor(photoUri, "rw")?.use { descriptor ->
                    descriptor.createOutputStream().use { stream ->
                        stream.write(photoData)
                    }
                }
            }
            for ((contactId, rawContactIds) in thumbnailDeletionsList) {
                ContactPhotoUtils.deletePhotos(cr, contactId, rawContactIds)
            }
            // Reached only when no step failed.
            success(result, null)
        }
    }
}
