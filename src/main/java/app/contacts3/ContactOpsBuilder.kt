/*
 * Builds ContentProviderOperation lists that write contacts to the Android contacts provider.
 * buildInsertOps creates one raw contact and its data rows, keeping a running operation index that
 * the optional filter checks before each row is added. buildSyncOps compares an existing and a new
 * Contact for each requested property, delegating names to NameOpsBuilder and each list property
 * to ContactMapper.syncList, and then adds a single update for the favorite, ringtone and
 * voicemail flags. buildFlagsUpdate and the two put helpers deal with the flag columns and
 * ContentValues on their own.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import app.contacts.ContactJsonConverters
import accounts.AccountInfo
import app.mapper.ContactMapper
import fields.PostalAddress
import fields.Email
import fields.Event
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.Relation
import fields.ImAccount
import fields.StructuredName
import fields.Website
import contact.sync.Contact
import contact.sync.JsonMapperFunction
import kotlin.jvm.internal.Ref

object ContactOpsBuilder {

    /**
     * Sets only the flags that are non-null on androidData, writing booleans as 1 or 0, and
     * returns null when none are set, so callers can leave the update out.
     */
    fun buildFlagsUpdate(
        contactId: Long,
        contact: Contact
    ): ContentProviderOperation? {
        val uri = ContentUris.withAppendedId(
            ContactsContract.Contacts.CONTENT_URI,
            contactId
        )
        val op = ContentProviderOperation.newUpdate(uri)
        var hasUpdates = false
        contact.androidData?.isFavorite?.let {
            op.withValue(ContactsContract.Contacts.STARRED, if (it) 1 else 0)
            hasUpdates = true
        }
        contact.androidData?.customRingtone?.let {
            op.withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, it)
            hasUpdates = true
        }
        contact.androidData?.sendToVoicemail?.let {
            op.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL, if (it) 1 else 0)
            hasUpdates = true
        }
        return if (hasUpdates) op.build() else null
    }

    fun buildInsertOps(
        contact: Contact,
        account: AccountInfo?,
        kind: Int,
        startIndex: Int,
        filter: ContactJsonConverters?
    ): ArrayList<ContentProviderOperation> {
        val ops = ArrayList<ContentProviderOperation>()
        // A mutable holder, so shouldInclude reads the same counter that each loop advances.
        val current = Ref.IntRef().apply { element = startIndex }
        val rawOp = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
        // With a null account, both account type and name are written as null.
        rawOp.withValue(
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            account?.type
        )
        rawOp.withValue(
            ContactsContract.RawContacts.ACCOUNT_NAME,
            account?.name
        )
        ops.add(rawOp.build())
        // The raw-contact insert takes startIndex itself, so the first data row is checked at
        // startIndex + 1.
        current.element++
        contact.name?.let { name ->
            val include = shouldInclude(filter, current)
            val structuredOps = buildList {
                add(name.toOperation(null, kind, include))
                if (StructuredName.nicknameOf(name.nickname) != null) {
                    add(name.toNicknameOperation(null, kind, include))
                }
            }
            ops.addAll(structuredOps)
            // The counter moves by 1 or 2 here, depending on whether a nickname row was added.
            current.element += structuredOps.size
        }
        // Each kind is appended in a fixed order: phones, emails, addresses, organizations,
        // websites, social media, events, relations, notes. Each row is checked at the current
        // index before the counter moves.
        for (phone in contact.phones) {
            val include = shouldInclude(filter, current)
            ops.add(phone.toOperation(null, kind, include))
            current.element++
        }
        for (email in contact.emails) {
            val include = shouldInclude(filter, current)
            ops.add(email.toOperation(null, kind, include))
            current.element++
        }
        for (address in contact.addresses) {
            val include = shouldInclude(filter, current)
            ops.add(address.toOperation(null, kind, include))
            current.element++
        }
        // Organizations go through the adapter, which passes this kind and a null first argument
        // to toOperation, the same form the other loops use directly.
        val toOrgOperation = OrganizationOpAdapter(kind)
        for (organization in contact.organizations) {
            val include = shouldInclude(filter, current)
            ops.add(toOrgOperation(organization, include))
            current.element++
        }
        for (website in contact.websites) {
            val include = shouldInclude(filter, current)
            ops.add(website.toOperation(null, kind, include))
            current.element++
        }
        for (social in contact.socialMedias) {
            val include = shouldInclude(filter, current)
            ops.add(social.toOperation(null, kind, include))
            current.element++
        }
        for (event in contact.events) {
            val include = shouldInclude(filter, current)
            ops.add(event.toOperation(null, kind, include))
            current.element++
        }
        for (relation in contact.relations) {
            val include = shouldInclude(filter, current)
            ops.add(relation.toOperation(null, kind, include))
            current.element++
        }
        // Notes with empty text are dropped and take no index.
        for (note in contact.notes.asSequence().filter { JsonMapperFunction(18)(it) == true }) {
            val include = shouldInclude(filter, current)
            ops.add(note.toOperation(null, kind, include))
            current.element++
        }
        return ops
    }

    fun shouldInclude(
        filter: ContactJsonConverters?,
        index: Ref.IntRef
    ): Boolean {
        // A null filter gives false, so every row is built with include false when no filter is
        // passed.
        return filter?.invoke(index.element) == true
    }

    /**
     * Only properties named in properties are synced. The ops follow this fixed order, with the
     * data-row changes first and the contact flags last. rawContactId is passed to the list syncs,
     * and NameOpsBuilder uses it as its fallback.
     */
    fun buildSyncOps(
        contentResolver: ContentResolver,
        existingContact: Contact,
        newContact: Contact,
        properties: Set<String>,
        rawContactId: Long
    ): ArrayList<ContentProviderOperation> {
        val operations = arrayListOf<ContentProviderOperation>()
        // Each sync block runs only if its property name is in properties, so leaving out, say,
        // "phone" leaves phone rows untouched.
        fun syncIfNeeded(property: String, sync: () -> Unit) {
            if (property in properties) {
                sync()
            }
        }
        // NameOpsBuilder appends straight into operations, so its delete and insert rows come
        // before any list sync rows.
        syncIfNeeded("name") {
            val nameOps = NameOpsBuilder(
                newContact = newContact,
                existingContact = existingContact,
                fallbackId = rawContactId,
                ops = operations
            )
            nameOps()
        }
        syncIfNeeded("phone") {
            ContactMapper.syncList(
                operations,
                existingContact.phones,
                newContact.phones,
                rawContactId,
                ContextSelector(9),
                ContextCombiner(8),
                PhoneUpdateOperation,
                PhoneDeleteOperation
            )
        }
        syncIfNeeded("email") {
            ContactMapper.syncList(
                operations,
                existingContact.emails,
                newContact.emails,
                rawContactId,
                JsonMapperFunction(28),
                ContextCombiner(2),
                EmailUpdateMapper,
                EmailDeleteMapper
            )
        }
        syncIfNeeded("address") {
            ContactMapper.syncList(
                operations,
                existingContact.addresses,
                newContact.addresses,
                rawContactId,
                JsonMapperFunction(25),
                ContextCombiner(0),
                AddressUpdateMapper,
                AddressDeleteMapper
            )
        }
        syncIfNeeded("organization") {
            ContactMapper.syncList(
                operations,
                existingContact.organizations,
                newContact.organizations,
                rawContactId,
                JsonMapperFunction(26),
                ContextCombiner(1),
                OrganizationUpdateOperation,
                OrganizationDeleteOperation
            )
        }
        syncIfNeeded("website") {
            ContactMapper.syncList(
                operations,
                existingContact.websites,
                newContact.websites,
                rawContactId,
                ContextSelector(1),
                ContextCombiner(7),
                WebsiteKeyFunction,
                WebsiteEqualityFunction
            )
        }
        syncIfNeeded("socialMedia") {
            ContactMapper.syncList(
                operations,
                existingContact.socialMedias,
                newContact.socialMedias,
                rawContactId,
                ContextSelector(12),
                ContextCombiner(3),
                SocialKeyFunction,
                SocialEqualityFunction
            )
        }
        syncIfNeeded("event") {
            ContactMapper.syncList(
                operations,
                existingContact.events,
                newContact.events,
                rawContactId,
                JsonMapperFunction(27),
                ContextCombiner(5),
                EventUpdateMapper,
                EventDeleteMapper
            )
        }
        syncIfNeeded("relation") {
            ContactMapper.syncList(
                operations,
                existingContact.relations,
                newContact.relations,
                rawContactId,
                JsonMapperFunction(24),
                ContextCombiner(4),
                RelationUpdateOperation,
                RelationEqualityFunction
            )
        }
        syncIfNeeded("note") {
            ContactMapper.syncList(
                operations,
                existingContact.notes,
                newContact.notes,
                rawContactId,
                ContextSelector(0),
                ContextCombiner(6),
                NoteUpdateOperation,
                NoteDeleteOperation
            )
        }
        // Throws when the existing contact has no id or when the id is not numeric. This runs even
        // when no flag property is requested.
        val contactIdValue = existingContact.id!!.toLong()
        val flagsUri = ContentUris.withAppendedId(
            ContactsContract.Contacts.CONTENT_URI,
            contactIdValue
        )
        val flagsOp = ContentProviderOperation.newUpdate(flagsUri)
        var hasFlagUpdates = false
        val newFavorite = newContact.androidData?.isFavorite
        val oldFavorite = existingContact.androidData?.isFavorite
        // A flag is written only if it is requested, differs from the existing value and is
        // non-null in the new contact, so a null new value leaves the stored flag as it is.
        if ("favorite" in properties && newFavorite != oldFavorite && newFavorite != null) {
            flagsOp.withValue(ContactsContract.Contacts.STARRED, if (newFavorite) 1 else 0)
            hasFlagUpdates = true
        }
        val newRingtone = newContact.androidData?.customRingtone
        val oldRingtone = existingContact.androidData?.customRingtone
        if ("ringtone" in properties && newRingtone != oldRingtone && newRingtone != null) {
            flagsOp.withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, newRingtone)
            hasFlagUpdates = true
        }
        val newSendToVoicemail = newContact.androidData?.sendToVoicemail
        val oldSendToVoicemail = existingContact.androidData?.sendToVoicemail
        if ("sendToVoicemail" in properties && newSendToVoicemail != oldSendToVoicemail && newSendToVoicemail != null) {
            flagsOp.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL, if (newSendToVoicemail) 1 else 0)
            hasFlagUpdates = true
        }
        // The flags update is added only when at least one column changed, and it always comes
        // after all data-row operations.
        if (hasFlagUpdates) {
            operations.add(flagsOp.build())
        }
        return operations
    }

    fun putTrimmedString(values: ContentValues, key: String, value: String?) {
        // Trims first and skips both null and blank input, so "  a " is stored as "a" while "   "
        // writes nothing.
        value?.trim()?.takeIf { it.isNotEmpty() }?.let { values.put(key, it) }
    }

    // The label is stored only when no custom type is given or the kind equals it.
    fun putTypedLabel(values: ContentValues, kind: Int, label: String, type: Int?) {
        // The type column is always written with kind, even when no label is stored.
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, kind)
        // An empty label is never stored. With label "Work", kind 0 and type 0 the label is
        // stored; with kind 2 and type 0 it is not.
        if (label.isNotEmpty() && (type == null || kind == type)) {
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, label)
        }
    }

}
