/*
 * Serves one kind of request per instance: the kind given at construction picks the branch of
 * onMethodCall that runs against the contacts provider, the blocked-numbers provider, the SIM
 * contact table, the account manager or the ringtone manager. Each branch reads its arguments from
 * the CallRequest and does its provider work through the context's ContentResolver. It then ends
 * by handing a value to success or a message to fail on the MethodResult, though a few branches
 * throw instead. Settings screens are not started here but posted to handler as DispatchTask
 * objects. Multi-step contact writes go through applyBatch in chunks of at most 200 operations.
 */
package app.task

import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.OperationApplicationException
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import accounts.AccountInfo
import app.args.ArgumentReader
import app.base.BaseMethodHandler
import database.CacheUtils.getLongOrNull
import database.CacheUtils.getString
import database.CacheUtils.getStringOrNull
import calls.CallRequest
import app.callext.getBoolean
import app.callext.getMap
import app.contacts.ContactsDispatcher
import app.contacts2.MutableContact
import app.contacts3.ContactAccounts
import app.contacts3.ContactLoader
import app.contacts3.ContactOpsBuilder
import app.contacts3.ContactPhotoUtils
import app.contacts3.ContactProperties
import mapping.ContactCursorMapper
import app.group.GroupInfo
import labels.TypeLabel
import app.mapper.ContactMapper.applyBatch
import app.mapper.ContactMapper.countContacts
import app.mapper.ContactMapper.findGroup
import app.mapper.ContactMapper.getMimeType
import app.mapper.ContactMapper.toContact
import app.mapper.ContactMapper.toRingtoneMap
import fields.PhoneData
import results.MethodResult
import callbacks.IdGenerator
import contact.sync.Contact
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService

// Handles contact, group, blocked-number and ringtone calls; kind selects the operation.
class ContactsMethodHandler(
    context: Context,
    service: ExecutorService,
    val kind: Int,
) : BaseMethodHandler(context, service) {
    /**
     * Dispatches on kind alone, never on a method name in the call, so one instance only ever
     * performs one operation. Checked exceptions from batch writes and photo streams propagate to
     * the caller rather than being turned into fail results, except where a branch catches them
     * itself.
     */
    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    override fun onMethodCall(
        call: CallRequest,
        result: MethodResult,
    ) {
        // Most branches report exactly once, through success or fail. The branches for kinds 7, 2
        // and 23 leave reporting to the posted DispatchTask, which receives the result.
        when (kind) {
            0 -> {
                // Lists every account the AccountManager exposes to this app, each reduced to its
                // type and name, so an empty list means no visible accounts rather than an error.
                val accountManager = AccountManager.get(context)
                success(
                    result,
                    accountManager.accounts.map { account ->
                        AccountInfo(account.type, account.name)
                    }.map(AccountInfo::toJson)
                )
            }

            1 -> {
                // A missing default account yields success with null rather than a failure.
                success(result, ContactAccounts.getDefaultAccount(context.contentResolver)?.toJson())
            }

            28 -> {
                setDefaultRingtone(call, result)
            }

            27 -> {
                getRingtoneInfo(call, result)
            }

            26 -> {
                getDefaultRingtoneUri(call, result)
            }

            25 -> {
                getRingtones(call, result)
            }

            7 -> {
                // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from a Context
                // that need not be an Activity.
                val launchIntent =
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                // The intent is handed to handler inside a DispatchTask together with the result,
                // so the launch and the reply happen when that task runs, not within this call.
                handler.post(
                    DispatchTask(
                        this,
                        launchIntent,
                        result,
                        2
                    )
                )
            }

            2 -> {
                // The SET_DEFAULT_ACCOUNT action is only available from API 33, so older devices
                // get a fail result and no intent is posted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    fail(result, "Only available on Android 13+ (API 33+)")
                } else {
                    val launchIntent = Intent("android.provider.action.SET_DEFAULT_ACCOUNT").apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    handler.post(DispatchTask(this, launchIntent, result, 0))
                }
            }

            19 -> {
                queryGroupsForContact(call, result)
            }

            21 -> {
                removeContactsFromGroup(call, result)
            }

            17 -> {
                val groupId =
                    ArgumentReader.getRequired(
                        call,
                        "call",
                        result,
                        "result",
                        "groupId"
                    ) as String
                // Group ids arrive as strings. For example, "42" becomes 42L, while "abc" or ""
                // gives null and ends in a fail without touching the provider.
                val groupIdLong = groupId.toLongOrNull()
                if (groupIdLong == null) {
                    fail(result, "Invalid group ID format")
                } else {
                    // Builds the single-row URI for the group, for example Groups.CONTENT_URI with
                    // /42 appended, so the delete affects only that row.
                    val groupUri = ContentUris.withAppendedId(
                        ContactsContract.Groups.CONTENT_URI,
                        groupIdLong
                    )
                    val deleted = context.contentResolver.delete(groupUri, null, null)
                    // The provider returns the number of rows removed. A zero count covers both an
                    // unknown id and a row the provider refused to delete, and the two cases are
                    // not told apart.
                    if (deleted == 0) {
                        fail(result, "Group not found or could not be deleted")
                    } else {
                        success(result, null)
                    }
                }
            }

            22 -> {
                val groupId =
                    ArgumentReader.getRequired(
                        call,
                        "call",
                        result,
                        "result",
                        "groupId"
                    ) as String
                // Unlike groupId, the new title is read straight from the call without
                // ArgumentReader.
                val groupName = call["name"] as String
                // The id string is appended to the path as is, with no numeric check as the delete
                // branch does, and the update sets only TITLE, leaving account and visibility
                // untouched.
                val groupUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId)
                val values = ContentValues().apply {
                    put(ContactsContract.Groups.TITLE, groupName)
                }
                val updated = context.contentResolver.update(groupUri, values, null, null)
                // A zero update count is reported as a failure, the same way the delete branch
                // treats a zero delete count.
                if (updated == 0) {
                    fail(result, "Group not found or could not be updated")
                } else {
                    success(result, null)
                }
            }

            18 -> {
                queryGroups(call, result)
            }

            16 -> {
                val name =
                    ArgumentReader.getRequired(call, "call", result, "result", "name") as String
                val accountMap = getMap(call, "account")
                // An account map counts only when both name and type are non-empty strings. A map
                // with a missing or blank field is treated the same as no map, so the default
                // account is used.
                val explicitAccount = accountMap?.let { accountInfo ->
                    val accountName = accountInfo["name"] as? String
                    val accountType = accountInfo["type"] as? String
                    if (accountName.isNullOrEmpty() || accountType.isNullOrEmpty()) {
                        null
                    } else {
                        AccountInfo(accountType, accountName)
                    }
                }
                // The explicit account wins, then the resolver's default account. If both are
                // null, the group is inserted without ACCOUNT_TYPE and ACCOUNT_NAME.
                val targetAccount = explicitAccount
                    ?: ContactAccounts.getDefaultAccount(context.contentResolver)

                val values =
                    ContentValues().apply {
                        put(ContactsContract.Groups.TITLE, name)
                        // GROUP_VISIBLE is set to 1 because the group queries in this class only
                        // return rows with GROUP_VISIBLE = 1, so an invisible group would never be
                        // listed again.
                        put(ContactsContract.Groups.GROUP_VISIBLE, 1)
                        if (targetAccount != null) {
                            put(ContactsContract.Groups.ACCOUNT_TYPE, targetAccount.type)
                            put(ContactsContract.Groups.ACCOUNT_NAME, targetAccount.name)
                        }
                    }

                // insert returns the new row's URI, or null when the provider rejected the insert.
                val uri = context.contentResolver.insert(ContactsContract.Groups.CONTENT_URI, values)
                val group =
                    if (uri == null) {
                        fail(result, "Failed to create group")
                        null
                    } else {
                        // The new id is the URI's last path segment; for example, .../groups/57
                        // gives "57".
                        val groupId = uri.lastPathSegment
                        if (groupId != null) {
                            // contactCount is 0 because the group was just created and has no
                            // members yet.
                            GroupInfo(
                                id = groupId,
                                title = name,
                                account = targetAccount,
                                contactCount = 0
                            )
                        } else {
                            fail(result, "Failed to get group ID")
                            null
                        }
                    }

                // Each failure path above has already called fail and produced null, so success is
                // only sent once a GroupInfo exists.
                if (group != null) {
                    success(result, group.toMap())
                }
            }

            15 -> {
                val groupId =
                    ArgumentReader.getRequired(
                        call,
                        "call",
                        result,
                        "result",
                        "groupId"
                    ) as String
                // Entries that are not strings are dropped silently. A missing contactIds key
                // fails the cast and throws before any lookup.
                val contactIds = (call["contactIds"] as Iterable<*>).mapNotNull { it as? String }

                // An empty id list skips the group lookup entirely and still reports success.
                if (contactIds.isNotEmpty()) {
                    // findGroup is asked not to count members. Both a missing group and a group
                    // without an account throw rather than calling fail.
                    val group =
                        findGroup(context.contentResolver, groupId, false)
                            ?: throw IllegalStateException("Group not found: $groupId")
                    val groupAccount =
                        group.account
                            ?: throw IllegalStateException("Group has no account: $groupId")

                    val operations = ArrayList<ContentProviderOperation>()

                    // Membership rows are added to every raw contact of the contact that belongs
                    // to the group's account, because a group row only applies within its own
                    // account.
                    contactIds.forEach { contactId ->
                        val rawContactIds =
                            ContactAccounts.queryRawContactIds(
                                groupAccount,
                                context.contentResolver,
                                contactId
                            )
                        // The check runs for each contact while operations are only being
                        // collected, so one unmatched contact throws before any batch is applied
                        // and no membership is written.
                        if (rawContactIds.isEmpty()) {
                            throw IllegalStateException(
                                "No raw contacts found for contact: $contactId matching group account: ${groupAccount.type}/${groupAccount.name}"
                            )
                        }

                        // Each raw contact gets its own GroupMembership data row that points at
                        // the group through GROUP_ROW_ID. For example, two contacts with two
                        // matching raw contacts each produce four insert operations.
                        rawContactIds.forEach { rawId ->
                            operations
                                .add(
                                    ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(
                                            ContactsContract.Data.RAW_CONTACT_ID,
                                            rawId
                                        )
                                        .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                                        )
                                        .withValue(
                                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                                            groupId
                                        )
                                        .withYieldAllowed(true)
                                        .build()
                                )
                        }
                    }

                    // withYieldAllowed on each insert lets the provider commit between operations
                    // within a long batch.
                    try {
                        if (operations.isNotEmpty()) {
                            // Operations are split into batches of at most 200; for example, 450
                            // operations run as batches of 200, 200 and 50. Each chunk is a
                            // separate applyBatch call, so chunks already applied stay in place if
                            // a later chunk fails.
                            operations.chunked(200).forEach { chunk ->
                                context.contentResolver.applyBatch(
                                    ContactsContract.AUTHORITY,
                                    ArrayList(chunk)
                                )
                            }
                        }
                    } catch (e: OperationApplicationException) {
                        // OperationApplicationException is rethrown as IllegalStateException with
                        // the same message, keeping the original as the cause.
                        throw IllegalStateException("Failed to add contacts to group: ${e.message}", e)
                    }
                }
                // Reached both after a successful write and when contactIds was empty.
                success(result, null)
            }

            20 -> {
                val groupId =
                    ArgumentReader.getRequired(
                        call,
                        "call",
                        result,
                        "result",
                        "groupId"
                    ) as String
                val group =
                    findGroup(
                        context.contentResolver,
                        groupId,
                        getBoolean(call, "withContactCount", false)
                    )
                // An unknown group id yields success with null, not a fail. The member count is
                // filled only when withContactCount is true.
                success(result, group?.toMap())
            }

            11 -> {
                val id = ArgumentReader.getRequired(call, "call", result, "result", "id") as String
                val uri =
                    Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        id
                    )
                // The delete count is ignored, so an unknown id still reports success.
                context.contentResolver.delete(uri, null, null)
                success(result, null)
            }

            10 -> {
                // Ids that are not strings are dropped before chunking.
                val contactIds =
                    (ArgumentReader.getRequired(call, "call", result, "result", "ids") as Iterable<*>)
                        .mapNotNull { it as? String }
                if (contactIds.isNotEmpty()) {
                    try {
                        val delete =
                            ContactsDispatcher(0, context.contentResolver)
                        // Ids are deleted in chunks of at most 900; for example, 2000 ids run as
                        // 900, 900 and 200. The dispatcher is invoked once per chunk.
                        contactIds
                            .chunked(900)
                            .forEach { chunk -> delete(chunk) }
                        success(result, null)
                    } catch (e: Exception) {
                        // Any exception from a chunk is reported through fail with its message,
                        // and no success follows.
                        fail(result, "Failed to delete contacts: ${e.message}")
                    }
                } else {
                    success(result, null)
                }
            }

            9 -> {
                // The incoming map is converted to a Contact first. Its id, if any, plays no part
                // in the insert.
                val contact =
                    toContact(
                        ArgumentReader.getRequired(
                            call,
                            "call",
                            result,
                            "result",
                            "contact"
                        ) as Map<*, *>
                    )
                val accountMap = getMap(call, "account")
                val explicitAccount = accountMap?.let {
                    val accountName = it["name"] as? String
                    val accountType = it["type"] as? String
                    if (accountName.isNullOrEmpty() || accountType.isNullOrEmpty()) null
                    else AccountInfo(accountType, accountName)
                }
                
                // The account is chosen the same way as for group creation: an explicit account
                // with non-empty name and type, otherwise the resolver's default account, which
                // may be null.
                val targetAccount = explicitAccount ?: ContactAccounts.getDefaultAccount(context.contentResolver)
                
                val ops = ContactOpsBuilder.buildInsertOps(contact, targetAccount, 0, 0, null)

                // Only the first operation's result is read. Its URI is parsed as the new raw
                // contact's id, so the insert operations must start with the raw contact insert.
                val rawContactUri: Uri? = applyBatch(context.contentResolver, ops)[0].uri
                val rawContactId = ContentUris.parseId(rawContactUri!!)

                // The provider joins the new raw contact to an aggregate contact. Its CONTACT_ID
                // is read back here because the caller works with contact ids, not raw contact
                // ids.
                val rawContactCursor: Cursor? =
                    context.contentResolver.query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                        "${ContactsContract.RawContacts._ID} = ?",
                        arrayOf(rawContactId.toString()),
                        null
                    )
                
                // An empty cursor or a null query result gives a null contactId, which ends in the
                // fail below.
                val contactId = rawContactCursor?.use { cursor: Cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getLongOrNull(ContactsContract.RawContacts.CONTACT_ID)
                    } else {
                        null
                    }
                }

                if (contactId != null) {
                    // Primary and super-primary flags are written in a separate batch after the
                    // insert, since they need the aggregate contact id that exists only after the
                    // first batch.
                    val primaryFlagsOp = ContactOpsBuilder.buildFlagsUpdate(contactId, contact)
                    if (primaryFlagsOp != null) {
                        val flagOps = listOf(primaryFlagsOp)
                        context.contentResolver.let { resolver ->
                            if (flagOps.isNotEmpty()) {
                                // With a single operation, the chunking always produces one batch
                                // of one.
                                flagOps
                                    .chunked(200)
                                    .forEach { chunk ->
                                        resolver.applyBatch(
                                            ContactsContract.AUTHORITY,
                                            ArrayList(chunk)
                                        )
                                    }
                            }
                        }
                    }

                    // The full-size photo is preferred over the thumbnail
                    val photoData = contact.photo?.fullSize ?: contact.photo?.thumbnail
                    if (photoData != null) {
                        // The photo goes to the raw contact's DisplayPhoto directory, not to the
                        // aggregate contact, so it is tied to the raw contact just inserted.
                        val photoUri = Uri.withAppendedPath(
                            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                            ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                        )
                        // Opening the descriptor in "rw" mode lets the provider accept the bytes.
                        // If the provider returns null, no photo is written and no error is
                        // raised.
                        context.contentResolver.openAssetFileDescriptor(photoUri, "rw")?.use { afd ->
                            afd.createOutputStream().use { os ->
                                os.write(photoData)
                            }
                        }
                    }
                    // The new contact's id is returned as a string, matching the string ids used
                    // everywhere else in this class.
                    success(result, contactId.toString())
                } else {
                    fail(result, "Failed to get contact ID after creation")
                }
            }

            14 -> {
                val contactMap =
                    ArgumentReader.getRequired(
                        call,
                        "call",
                        result,
                        "result",
                        "contact"
                    )
                // The update works from the incoming contact's metadata. It must come from an
                // earlier load, which records which properties were read.
                val updateContact = toContact(contactMap as Map<*, *>)
                val contactId =
                    updateContact.id
                // Without an id there is nothing to match, so this path uses fail. The metadata
                // checks below throw instead.
                if (contactId == null) {
                    fail(result, "Contact ID is required for update")
                } else {
                    val metadata =
                        updateContact.metadata
                            ?: throw IllegalStateException(
                                "Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating."
                            )
                    // Only the properties recorded at load time are compared and rewritten.
                    // Properties the contact was not loaded with are neither cleared nor changed.
                    val propertiesToLoad = metadata.properties
                    if (propertiesToLoad.isEmpty()) {
                        throw IllegalStateException(
                            "Contact metadata contains no properties. Contact must be fetched with at least one property before updating."
                        )
                    }

                    val contentResolver = context.contentResolver
                    // Passing null as the account gathers raw contacts from every account
                    // belonging to the contact.
                    val rawContactIds = ContactAccounts.queryRawContactIdsByContact(null, contentResolver, contactId)
                    if (rawContactIds.isEmpty()) {
                        fail(result, "No raw contacts found for contact: $contactId")
                    } else {
                        // The current state is reloaded with the same property set and raw ids, so
                        // the sync compares like with like.
                        val existingContact =
                            ContactLoader.loadContact(contentResolver, contactId, propertiesToLoad, null, rawContactIds, false)
                                ?: run {
                                    // The return leaves onMethodCall entirely, after fail has
                                    // already been sent.
                                    fail(result, "Contact not found: $contactId")
                                    return
                                }

                        // All new data is written to one chosen raw contact. The IdGenerator is
                        // passed so the helper has what it needs when deciding.
                        val rawContactId =
                            ContactAccounts.findPrimaryRawContactId(
                                contentResolver,
                                existingContact,
                                contactId,
                                rawContactIds,
                                IdGenerator(2, contentResolver)
                            )
                        // The ops are the difference between the stored contact and the incoming
                        // one. An empty list means nothing changed, and no batch is applied.
                        val ops =
                            ContactOpsBuilder.buildSyncOps(
                                contentResolver,
                                existingContact,
                                updateContact,
                                propertiesToLoad,
                                rawContactId
                            )

                        if (ops.isNotEmpty()) {
                            ops
                                .chunked(200)
                                .forEach { chunk ->
                                    contentResolver.applyBatch(
                                        ContactsContract.AUTHORITY,
                                        ArrayList(chunk)
                                    )
                                }
                        }

                        val photoData = updateContact.photo?.fullSize ?: updateContact.photo?.thumbnail
                        // A provided photo overwrites the chosen raw contact's display photo, in
                        // the same way as on insert.
                        if (photoData != null) {
                            val photoUri = Uri.withAppendedPath(
                                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                            )
                            contentResolver.openAssetFileDescriptor(photoUri, "rw")?.use { afd ->
                                afd.createOutputStream().use { os ->
                                    os.write(photoData)
                                }
                            }
                        } else if (existingContact.photo?.thumbnail != null || existingContact.photo?.fullSize != null) {
                            // The updated contact has no photo any more, so the stored one is removed
                            ContactPhotoUtils.deletePhotos(contentResolver, contactId.toLong(), rawContactIds)
                        }
                        // Success is reported only after the data batches and the photo step have
                        // finished without an exception.
                        success(result, null)
                    }
                }
            }

            12 -> {
                // A missing properties list becomes an empty set, not the default property set
                // that getProfile uses. Non-string entries are dropped.
                val properties =
                    (call["properties"] as List<*>?)?.mapNotNull { it as? String }?.toSet()
                        ?: emptySet()
                val filter = getMap(call, "filter")
                val accountMap = getMap(call, "account")
                // return@let exits only the lambda, so an account with a blank name or type
                // becomes null, meaning no account filter.
                val account =
                    accountMap?.let { accountInfo ->
                        val accountName = accountInfo["name"] as? String
                        val accountType = accountInfo["type"] as? String
                        if (accountName.isNullOrEmpty() || accountType.isNullOrEmpty()) {
                            return@let null
                        }
                        AccountInfo(accountType, accountName)
                    }
                // A missing limit stays null and is passed on as such.
                val limit = call["limit"] as Int?
                val contacts =
                    ContactLoader.loadContacts(context.contentResolver, properties, filter, account, limit)
                // Every loaded contact is converted to a map, so an empty provider result gives an
                // empty list, not a failure.
                success(result, contacts.map(Contact::toMap))
            }

            13 -> {
                val id = ArgumentReader.getRequired(call, "call", result, "result", "id") as String
                val properties =
                    (call["properties"] as List<*>?)?.mapNotNull { it as? String }?.toSet()
                        ?: emptySet()
                val accountMap = getMap(call, "account")
                val account =
                    accountMap?.let { accountInfo ->
                        val accountName = accountInfo["name"] as? String
                        val accountType = accountInfo["type"] as? String
                        if (accountName.isNullOrEmpty() || accountType.isNullOrEmpty()) {
                            return@let null
                        }
                        AccountInfo(accountType, accountName)
                    }
                // Entries that are not numbers are dropped; Int values, as small ids arrive, are
                // read as Long.
                val rawIds = (call["rawContactIds"] as List<*>?)?.mapNotNull { (it as? Number)?.toLong() }
                // lookup defaults to false. The id, properties, account, raw ids and flag are all
                // passed to the loader together.
                val lookup = (call["lookup"] as Boolean?) ?: false

                val contact =
                    ContactLoader.loadContact(context.contentResolver, id, properties, account, rawIds, lookup)
                // A contact that cannot be found is reported as a failure, unlike an unknown
                // group, which gives success with null.
                if (contact != null) {
                    success(result, contact.toMap())
                } else {
                    fail(result, "Contact with ID $id not found")
                }
            }

            23 -> {
                openAppSettings(call, result)
            }

            24 -> {
                getProfile(call, result)
            }

            3 -> {
                val numbers =
                    (ArgumentReader.getRequired(call, "call", result, "result", "numbers") as Iterable<*>)
                        .mapNotNull { it as? String }
                // Each number is inserted as its own row, and the TelephonyManager is fetched
                // again for every number.
                numbers.forEach { number ->
                    val telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    
                    // The SIM country is tried first, and the network country is used only when
                    // the SIM value is null or empty (no SIM or none readable).
                    val countryCode = telephonyManager?.simCountryIso?.ifEmpty { null } ?: telephonyManager?.networkCountryIso
                    
                    // The region code is uppercased with Locale.ROOT so that locale casing rules
                    // cannot change the letters. For example, "de" becomes "DE".
                    // formatNumberToE164 gives null when the number cannot be formatted for that
                    // region.
                    val e164Number = countryCode?.uppercase(Locale.ROOT)?.let {
                        PhoneNumberUtils.formatNumberToE164(number, it)
                    }
                    
                    // The original number is always stored. The E.164 column is only set when
                    // formatting succeeded, or when a country was found at all.
                    val values = ContentValues().apply {
                        put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
                        if (e164Number != null) {
                            put(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER, e164Number)
                        }
                    }
                    // The insert result is ignored, so success is reported even when a row was not
                    // created.
                    context.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
                }
                success(result, null)
            }

            8 -> {
                val numbers =
                    (ArgumentReader.getRequired(call, "call", result, "result", "numbers") as Iterable<*>)
                        .mapNotNull { it as? String }
                // Each number is unblocked separately, and the count returned by unblock is not
                // checked.
                numbers.forEach { number ->
                    BlockedNumberContract.unblock(context, number)
                }
                success(result, null)
            }

            4 -> {
                val cursor =
                    context.contentResolver.query(
                        BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                        arrayOf(
                            BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                            BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER
                        ),
                        null,
                        null,
                        null
                    )
                // A null cursor or an empty table both give an empty list.
                val blockedList =
                    cursor?.use { c: Cursor ->
                        if (c.moveToFirst()) {
                            buildList {
                                do {
                                    val originalNumber =
                                        c.getStringOrNull(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
                                    val e164Number =
                                        c.getStringOrNull(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER)
                                    // Rows with neither column set are skipped. Otherwise number
                                    // falls back to the E.164 value and then to "", while
                                    // normalizedNumber stays nullable.
                                    if (originalNumber != null || e164Number != null) {
                                        add(
                                            PhoneData(
                                                number = originalNumber ?: e164Number ?: "",
                                                normalizedNumber = e164Number
                                            )
                                        )
                                    }
                                } while (c.moveToNext())
                            }
                        } else {
                            emptyList()
                        }
                    } ?: emptyList()
                success(result, blockedList.map(PhoneData::toJson))
            }

            5 -> {
                // Any exception from the capability check is reported as false, so the caller
                // always gets a boolean and never a fail.
                try {
                    val canBlock =
                        BlockedNumberContract.canCurrentUserBlockNumbers(
                            context
                        )
                    success(result, canBlock)
                } catch (e: Exception) {
                    success(result, false)
                }
            }

            6 -> {
                val number = ArgumentReader.getRequired(call, "call", result, "result", "number") as String
                // The number is passed as given; matching against stored entries is left to the
                // blocked-number provider.
                val isBlocked = BlockedNumberContract.isBlocked(context, number)
                success(result, isBlocked)
            }

            else -> {
                // Contacts stored on the SIM card
                val simCursor =
                    context.contentResolver.query(Uri.parse("content://icc/adn"), arrayOf(
                        "_id",
                        "name",
                        "number"
                    ), null, null, null)
                // The SIM table is read with only _id, name and number. A null cursor or no rows
                // gives an empty list.
                val contacts = simCursor?.use { c: Cursor ->
                    if (!c.moveToFirst()) {
                        emptyList()
                    } else {
                        buildList {
                            do {
                                // Rows without an _id are skipped, since the id becomes the
                                // contact's id.
                                val id = c.getStringOrNull("_id")
                                if (id != null) {
                                    val name = c.getString("name")
                                    val number = c.getString("number")
                                    // A row is kept when it has a name or a number. If the name is
                                    // empty, the number is used as the display name; for example,
                                    // name "" and number "5551234" give displayName "5551234".
                                    if (name.isNotEmpty() || number.isNotEmpty()) {
                                        // Each SIM row gives at most one phone, labelled mobile,
                                        // and an empty number gives an empty phones list.
                                        add(
                                            Contact(
                                                id = id,
                                                displayName = name.ifEmpty { number },
                                                phones =
                                                    number
                                                        .takeIf(String::isNotEmpty)
                                                        ?.let { numberValue ->
                                                            listOf(
                                                                PhoneData(
                                                                    number = numberValue,
                                                                    type = TypeLabel("mobile", null)
                                                                )
                                                            )
                                                        }
                                                        ?: emptyList()
                                            )
                                        )
                                    }
                                }
                            } while (c.moveToNext())
                        }
                    }
                } ?: emptyList<Contact>()
                // SIM contacts go through the same Contact.toMap as provider contacts, so callers
                // see a single shape.
                success(result, contacts.map(Contact::toMap))
            }
        }
    }

    /**
     * Lists the user-facing groups as maps, optionally limited to some accounts and optionally
     * with member counts.
     */
    private fun queryGroups(call: CallRequest, result: MethodResult) {
        val accountsList = (call["accounts"] as List<*>?)?.mapNotNull { account ->
            val accountMap = account as? Map<*, *> ?: return@mapNotNull null
            val name = accountMap["name"] as? String
            val type = accountMap["type"] as? String
            if (name.isNullOrEmpty() || type.isNullOrEmpty()) null
            else AccountInfo(type, name)
        }
        val withContactCount = getBoolean(call, "withContactCount", false)
        val resolver = context.contentResolver

        val selectionParts = ArrayList<String>()
        val selectionArgs = ArrayList<String>()

        if (!accountsList.isNullOrEmpty()) {
            // Each account adds one bracketed pair, and the pairs are joined with OR. For two
            // accounts the clause is ((type = ? AND name = ?) OR (type = ? AND name = ?)), with
            // arguments type1, name1, type2, name2 in that order.
            val accountClause = accountsList.joinToString(prefix = "(", postfix = ")", separator = " OR ") {
                "(${ContactsContract.Groups.ACCOUNT_TYPE} = ? AND ${ContactsContract.Groups.ACCOUNT_NAME} = ?)"
            }
            selectionParts.add(accountClause)
            accountsList.forEach {
                selectionArgs.add(it.type)
                selectionArgs.add(it.name)
            }
        }
        // These four conditions always apply. They leave out auto-add groups, favorites groups,
        // groups marked deleted and groups hidden from the user.
        selectionParts.add("${ContactsContract.Groups.AUTO_ADD} = 0")
        selectionParts.add("${ContactsContract.Groups.FAVORITES} = 0")
        selectionParts.add("${ContactsContract.Groups.DELETED} = 0")
        selectionParts.add("${ContactsContract.Groups.GROUP_VISIBLE} = 1")

        val selection = selectionParts.joinToString(" AND ")
        // With no account clause there are no placeholders, so null is passed instead of an empty
        // argument array.
        val selectionArgsArray = selectionArgs.takeIf { it.isNotEmpty() }?.toTypedArray()

        // Rows are sorted by TITLE. A null cursor or no rows gives an empty list.
        val groups = resolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
            ),
            selection,
            selectionArgsArray,
            ContactsContract.Groups.TITLE
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                emptyList()
            } else {
                buildList {
                    do {
                        val id = cursor.getString(ContactsContract.Groups._ID)
                        val title = cursor.getString(ContactsContract.Groups.TITLE)
                        val accType = cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_TYPE)
                        val accName = cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_NAME)
                        // A group only gets an account when both type and name are present;
                        // otherwise account is null.
                        val account = if (accType != null && accName != null) AccountInfo(accType, accName) else null
                        // Counting runs a separate query for every group, so it is only done when
                        // withContactCount is requested.
                        val contactCount = if (withContactCount) {
                            countContacts(resolver, id)
                        } else null
                        add(GroupInfo(id, title, account, contactCount))
                    } while (cursor.moveToNext())
                }
            }
        } ?: emptyList()

        success(result, groups.map(GroupInfo::toMap))
    }

    /**
     * Finds the groups a contact belongs to in two queries: membership rows first, then the
     * matching group rows.
     */
    private fun queryGroupsForContact(call: CallRequest, result: MethodResult) {
        val contactId =
            ArgumentReader.getRequired(
                call,
                "call",
                result,
                "result",
                "contactId"
            ) as String
        val resolver = context.contentResolver
        // The contact's GroupMembership data rows give the group row ids; empty strings are
        // removed before the second query.
        val groupRows =
            resolver
                .query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID),
                    "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                    arrayOf(contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
                    null
                )?.use { cursor ->
                    if (!cursor.moveToFirst()) {
                        emptyList()
                    } else {
                        buildList {
                            do {
                                add(
                                    cursor.getString(
                                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                                    )
                                )
                            } while (cursor.moveToNext())
                        }
                    }
                }?.filter(String::isNotEmpty) ?: emptyList()

        // With no memberships the group query is skipped, which also avoids building an empty IN
        // () clause.
        val groups =
            if (groupRows.isEmpty()) {
                emptyList()
            } else {
                // One placeholder per id. For example, ids "3" and "7" give _ID IN (?,?) with
                // those two arguments, and the same four visibility conditions as in queryGroups
                // apply.
                resolver
                    .query(
                        ContactsContract.Groups.CONTENT_URI,
                        arrayOf(
                            ContactsContract.Groups._ID,
                            ContactsContract.Groups.TITLE,
                            ContactsContract.Groups.ACCOUNT_TYPE,
                            ContactsContract.Groups.ACCOUNT_NAME
                        ),
                        "${ContactsContract.Groups._ID} IN (${groupRows.joinToString(
                            ","
                        ) { "?" }}) AND ${ContactsContract.Groups.AUTO_ADD} = 0 AND ${ContactsContract.Groups.FAVORITES} = 0 AND ${ContactsContract.Groups.DELETED} = 0 AND ${ContactsContract.Groups.GROUP_VISIBLE} = 1",
                        groupRows.toTypedArray(),
                        ContactsContract.Groups.TITLE
                    )?.use { cursor ->
                        if (!cursor.moveToFirst()) {
                            emptyList()
                        } else {
                            buildList {
                                do {
                                    val id = cursor.getString(ContactsContract.Groups._ID)
                                    val title = cursor.getString(ContactsContract.Groups.TITLE)
                                    val accType = cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_TYPE)
                                    val accName = cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_NAME)
                                    val account = if (accType != null && accName != null) AccountInfo(accType, accName) else null
                                    // The member count is left null here because these groups are
                                    // listed only to describe the contact's memberships.
                                    add(GroupInfo(id, title, account, null))
                                } while (cursor.moveToNext())
                            }
                        }
                    } ?: emptyList()
            }
        // Groups are ordered by title, and memberships in filtered-out groups simply do not
        // appear.
        success(result, groups.map(GroupInfo::toMap))
    }

    /**
     * Removes group membership rows for the given contacts with a single delete, so every raw
     * contact of each contact loses its membership in that group.
     */
    private fun removeContactsFromGroup(call: CallRequest, result: MethodResult) {
        val groupId =
            ArgumentReader.getRequired(
                call,
                "call",
                result,
                "result",
                "groupId"
            ) as String
        // As when adding members, non-string ids are dropped, and a missing contactIds key fails
        // the cast.
        val contactIds = (call["contactIds"] as Iterable<*>).mapNotNull { it as? String }
        val resolver = context.contentResolver

        // The arguments are ordered to match the placeholders: the mime type, then the group id,
        // then one id per IN placeholder. For example, two contacts give four arguments.
        resolver.delete(
            ContactsContract.Data.CONTENT_URI,
            "${ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE} = ? AND ${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} = ? AND ${ContactsContract.Data.CONTACT_ID} IN (${contactIds.joinToString(
                ","
            ) { "?" }})",
            arrayOf(
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                groupId
            ) + contactIds.toTypedArray()
        )
        // The number of deleted rows is not checked, so removing non-members still reports
        // success.
        success(result, null)
    }

    private fun openAppSettings(call: CallRequest, result: MethodResult) {
        // Opens this app's own details page in system settings. The URI is built from the package
        // scheme and the running package name.
        val launchIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // As with the other settings intents, the DispatchTask posted to handler is responsible
        // for the result.
        handler.post(
            DispatchTask(
                this,
                launchIntent,
                result,
                13
            )
        )
    }

    /**
     * Loads the device owner's profile contact with the same row and data mappers used for
     * ordinary contacts, returning null when no profile row exists.
     */
    private fun getProfile(call: CallRequest, result: MethodResult) {
        // Unlike getContacts, a missing properties list falls back to
        // ContactProperties.defaultProperties.
        val properties =
            (call["properties"] as List<*>?)?.mapNotNull { it as? String }?.toSet()
                ?: ContactProperties.defaultProperties
        val resolver = context.contentResolver
        val dataProperties = ContactProperties.dataProperties(properties)
        // When the only data wanted is the thumbnail, it is read from the profile row's
        // photo_thumb_uri, and the data table query is skipped.
        val thumbnailOnly = ContactLoader.isThumbnailOnly(dataProperties)
        val mimeTypes = ContactProperties.mimeTypes(properties)
        // The map is keyed by contact id so the loaders can add their data to the same
        // MutableContact that the profile row created.
        val contacts = LinkedHashMap<String, MutableContact>()
        // Reads the profile row, then its data rows unless only the thumbnail was requested
        val profileId =
            resolver.query(
                ContactsContract.Profile.CONTENT_URI,
                ContactProperties.projection(properties, thumbnailOnly),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first row is read, so the profile is treated as a single contact.
                    val id = cursor.getString("_id")
                    val contact = contacts.getOrPut(id) { MutableContact(id) }
                    ContactCursorMapper.readRow(cursor, properties, contact)
                    if (thumbnailOnly) {
                        ContactLoader.loadThumbnail(contact, resolver, cursor.getStringOrNull("photo_thumb_uri"))
                    }
                    id
                } else {
                    null
                }
            }
        val profile =
            profileId?.let { id ->
                if (dataProperties.isNotEmpty() && !thumbnailOnly) {
                    // Data rows are merged into contacts under the profile id. The null arguments
                    // leave out the account and raw contact filtering used for other contacts.
                    ContactLoader.loadData(resolver, id, null, null, null, properties, mimeTypes, dataProperties, contacts)
                }
                // The accounts of the profile's raw contacts are attached before conversion,
                // whatever properties were requested.
                contacts[id]?.let { contact ->
                    contact.accounts = ContactAccounts.getAccountsForContact(resolver, id)
                    // Identifiers are loaded only on request, through a separate query.
                    if (properties.contains("identifiers")) {
                        ContactLoader.loadIdentifiers(resolver, listOf(id), contacts)
                    }
                    // The mutable contact is turned into a Contact, limited to the requested
                    // properties.
                    contact.toContact(properties, resolver)
                }
            }
        // A missing profile gives success with null, not a fail.
        success(result, profile?.toMap())
    }

    private fun getRingtones(call: CallRequest, result: MethodResult) {
        val typeString = call["type"] as String?
        val lowerType = typeString?.lowercase(Locale.ROOT)

        // A missing or unknown type lists ringtones of every type.
        val ringtoneType =
            ringtoneTypeOf(lowerType)

        val withMetadata = getBoolean(call, "withMetadata", false)

        // The RingtoneManager is built with a plain context, and setType must come before reading
        // its cursor, because the cursor reflects the type that was set.
        val manager = RingtoneManager(context)
        manager.setType(ringtoneType)
        val cursor = manager.cursor

        val results = ArrayList<Map<String, Any?>>()
        cursor?.use {
            while (it.moveToNext()) {
                val uriStr = it.getString(RingtoneManager.URI_COLUMN_INDEX)
                val uri = ContentUris.withAppendedId(Uri.parse(uriStr), it.getLong(RingtoneManager.ID_COLUMN_INDEX))
                // Title and mime type are only read when withMetadata is true, and the mime type
                // lookup costs a call per ringtone.
                val title = if (withMetadata) it.getString(RingtoneManager.TITLE_COLUMN_INDEX) else null
                val mimeType = if (withMetadata) getMimeType(context, uri) else null
                results.add(toRingtoneMap(context, uri, title, mimeType, withMetadata))
            }
        }
        // A null cursor leaves the list empty, and success is still sent.
        success(result, results)
    }

    private fun getDefaultRingtoneUri(call: CallRequest, result: MethodResult) {
        val typeString =
            ArgumentReader.getRequired(call, "call", result, "result", "type") as String?
        val lowerType = typeString?.lowercase(Locale.ROOT)

        val ringtoneType =
            ringtoneTypeOf(lowerType)

        // getDefaultUri returns the system setting's URI for that type, and a null URI is sent as
        // null.
        val defaultUri = RingtoneManager.getDefaultUri(ringtoneType)
        success(result, defaultUri?.toString())
    }

    private fun getRingtoneInfo(call: CallRequest, result: MethodResult) {
        val uriStr = ArgumentReader.getRequired(call, "call", result, "result", "ringtoneUri") as String
        val uri = Uri.parse(uriStr)
        // Unlike getRingtones, metadata defaults to true here.
        val withMetadata = getBoolean(call, "withMetadata", true)
        // getRingtone can return null for a URI it cannot resolve; the title is then null instead
        // of an error.
        val title = if (withMetadata) RingtoneManager.getRingtone(context, uri)?.getTitle(context) else null
        val mimeType = if (withMetadata) getMimeType(context, uri) else null
        success(result, toRingtoneMap(context, uri, title, mimeType, withMetadata))
    }

    private fun setDefaultRingtone(call: CallRequest, result: MethodResult) {
        val typeString =
            ArgumentReader.getRequired(call, "call", result, "result", "type") as String?
        val lowerType = typeString?.lowercase(Locale.ROOT)
        val type = ringtoneTypeOf(lowerType)
        // A missing ringtoneUri passes null as the new default rather than being rejected.
        val uriStr = call["ringtoneUri"] as String?
        val uri = uriStr?.let { Uri.parse(it) }
        // This writes the system default for the type. An unknown type string reaches it as
        // TYPE_ALL.
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri)
        success(result, null)
    }

    /**
     * Expects an already lowercased value, so callers lowercase with Locale.ROOT first. For
     * example, "Alarm" becomes "alarm" and maps to TYPE_ALARM, while null or any other string maps
     * to TYPE_ALL.
     */
    private fun ringtoneTypeOf(lowerType: String?) =
        when (lowerType) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "notification" -> RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_ALL
        }
}
