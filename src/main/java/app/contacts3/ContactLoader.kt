/*
 * Builds Contact results from the contacts provider in stages that share one LinkedHashMap keyed
 * by contact id. loadContactRows creates an entry for each contact row, loadData merges the
 * requested kinds of Data rows into those entries, and loadIdentifiers adds raw contact details;
 * BatchLoadCallback is then handed the map and a result list. Rows whose contact id is not already
 * in the map are ignored, so the contact rows must be loaded first. loadContacts narrows the ids
 * by name, phone, email and account before loading them, and loadContact resolves a single id or
 * lookup key.
 */
package app.contacts3

import accounts.AccountInfo
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.contacts2.MutableContact
import contact.sync.Contact
import contact.sync.RawContactInfo
import database.CacheUtils.getLongOrNull
import database.CacheUtils.getString
import database.CacheUtils.getStringOrNull
import fields.ContactSource
import fields.Email
import fields.Event
import fields.ImAccount
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.Photo
import fields.PostalAddress
import fields.Relation
import fields.StructuredName
import fields.Website
import mapping.ContactCursorMapper
import typemap.AddressTypeMap
import typemap.EmailTypeMap
import typemap.EventTypeMap
import typemap.ImTypeMap
import typemap.PhoneTypeMap
import typemap.RelationTypeMap
import typemap.TypeMap
import typemap.WebsiteTypeMap

/**
 * Reads contacts from the contacts provider: the contact rows, then their Data rows, accounts and
 * raw-contact identifiers, in chunks of at most 900 ids.
 */
object ContactLoader {
    /** The Data columns a row is read from. */
    private val dataProjection =
        arrayOf(Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY) + (1..15).map { "data$it" }

    /** START_DATE as written: "yyyy-MM-dd" or "--MM-dd", possibly followed by a time. */
    private val eventDate = Regex("""^(?:(\d{4})|-)-(\d{1,2})-(\d{1,2})""")

    /** True when the thumbnail is the only Data-backed property: it then comes from the contact row. */
    fun isThumbnailOnly(dataProperties: Set<String>): Boolean = dataProperties == setOf("photoThumbnail")

    /** Reads the contact rows of [contactIds], in row order, each into a new MutableContact. */
    fun loadContactRows(
        resolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        thumbnailOnly: Boolean
    ): LinkedHashMap<String, MutableContact> {
        // Later stages look contacts up here by id and drop any Data or raw contact row whose
        // contact has no entry.
        val contacts = LinkedHashMap<String, MutableContact>()
        // Chunking keeps each IN clause to at most 900 bound arguments, e.g. 2000 ids run three
        // queries of 900, 900 and 200. No sort order is given, so rows come in the provider's
        // order for each chunk, which need not match contactIds.
        contactIds.chunked(900).forEach { chunk ->
            resolver.query(
                Contacts.CONTENT_URI,
                ContactProperties.projection(properties, thumbnailOnly),
                "${Contacts._ID} IN (${chunk.joinToString(",") { "?" }})",
                chunk.toTypedArray(),
                null
            )?.use { c ->
                if (c.moveToFirst()) do {
                    val contact = MutableContact(c.getString(Contacts._ID))
                    ContactCursorMapper.readRow(c, properties, contact)
                    // When the thumbnail is the only Data-backed property, it is read through the
                    // row's thumbnail URI here instead of from Data rows.
                    if (thumbnailOnly) loadThumbnail(contact, resolver, c.getStringOrNull(Contacts.PHOTO_THUMBNAIL_URI))
                    contacts[contact.contactId] = contact
                } while (c.moveToNext())
            }
        }
        return contacts
    }

    /** Sets the thumbnail from the bytes at [thumbUri]; no uri, or no stream, leaves the photo as it is. */
    fun loadThumbnail(contact: MutableContact, resolver: ContentResolver, thumbUri: String?) {
        // A null URI or a null stream returns before the photo is touched; otherwise the whole
        // stream is read into memory.
        val bytes = thumbUri?.let { resolver.openInputStream(Uri.parse(it))?.use { s -> s.readBytes() } } ?: return
        // An existing photo keeps its other fields and metadata and gets only the new thumbnail
        // bytes.
        contact.photo = contact.photo?.copy(thumbnail = bytes) ?: Photo(thumbnail = bytes)
    }

    /**
     * Merges the Data rows of [mimeTypes] into [contacts]: of one contact ([contactId]) or of a
     * chunk ([contactIds]), limited to [rawContactIds] and to [account] when they are given. Each
     * field gets its row's data id and raw contact id as metadata.
     */
    fun loadData(
        resolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        account: AccountInfo?,
        properties: Set<String>,
        mimeTypes: List<String>,
        dataProperties: Set<String>,
        contacts: LinkedHashMap<String, MutableContact>
    ) {
        // Selections and args grow in step, so each ? binds to the argument added with it; the
        // clauses are joined with AND.
        val selections = mutableListOf<String>()
        val args = mutableListOf<String>()
        contactId?.let { selections.add("${Data.CONTACT_ID} = ?"); args.add(it) }
        contactIds?.let { ids -> selections.add("${Data.CONTACT_ID} IN (${ids.joinToString(",") { "?" }})"); args.addAll(ids) }
        selections.add("${Data.MIMETYPE} IN (${mimeTypes.joinToString(",") { "?" }})")
        args.addAll(mimeTypes)
        // When idSelection returns a null selection, no raw contact limit is added; otherwise its
        // args follow, e.g. raw ids 7 and 9 bind as "7" and "9".
        val raw = ContactAccounts.idSelection(rawContactIds?.map { it.toString() })
        raw.selection?.let { selections.add(it); args.addAll(raw.selectionArgs.orEmpty()) }
        // The Data URI also exposes the owning raw contact's account columns, so the account limit
        // applies to each Data row.
        account?.let {
            selections.add("${RawContacts.ACCOUNT_TYPE} = ?"); args.add(it.type)
            selections.add("${RawContacts.ACCOUNT_NAME} = ?"); args.add(it.name)
        }
        // Sorting by data id makes fields of one kind appear in row id order, and decides which
        // name and nickname rows count as first.
        resolver.query(Data.CONTENT_URI, dataProjection, selections.joinToString(" AND "), args.toTypedArray(), Data._ID)
            ?.use { c ->
                if (c.moveToFirst()) do {
                    // In Kotlin, continue in a do-while jumps to the condition, so rows of
                    // contacts missing from the map are skipped and the cursor still advances.
                    val contact = contacts[c.getString(Data.CONTACT_ID)] ?: continue
                    val mimeType = c.getString(Data.MIMETYPE)
                    // Only kinds whose property was requested are read; a MIME type that no
                    // property maps to gives null, which is never in dataProperties.
                    if (ContactProperties.propertyOf(mimeType) in dataProperties) readDataRow(c, mimeType, contact)
                } while (c.moveToNext())
            }
    }

    /** Adds one Data row to the contact's fields; the first name and nickname rows win. */
    private fun readDataRow(c: Cursor, mimeType: String, contact: MutableContact) {
        val source = ContactSource(c.getStringOrNull(Data._ID), c.getStringOrNull(Data.RAW_CONTACT_ID))
        // A null IS_PRIMARY stays null, and any nonzero value reads as true.
        val isPrimary = c.getLongOrNull(Data.IS_PRIMARY)?.let { it != 0L }
        // typeOf reads Phone.TYPE and Phone.LABEL for every kind; this works because all these
        // kinds keep type and label in the same generic data2 and data3 columns.
        when (mimeType) {
            // The first name row sets metadata, so later name rows are ignored; a nickname merged
            // earlier survives because copy keeps the other fields.
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> if (contact.name?.metadata == null) {
                contact.name = (contact.name ?: StructuredName()).copy(
                    first = c.getStringOrNull(CommonDataKinds.StructuredName.GIVEN_NAME),
                    middle = c.getStringOrNull(CommonDataKinds.StructuredName.MIDDLE_NAME),
                    last = c.getStringOrNull(CommonDataKinds.StructuredName.FAMILY_NAME),
                    prefix = c.getStringOrNull(CommonDataKinds.StructuredName.PREFIX),
                    suffix = c.getStringOrNull(CommonDataKinds.StructuredName.SUFFIX),
                    phoneticFirst = c.getStringOrNull(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME),
                    phoneticMiddle = c.getStringOrNull(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME),
                    phoneticLast = c.getStringOrNull(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME),
                    metadata = source,
                )
            }
            // A nickname row with a null NAME leaves the nickname null, so a later nickname row
            // can still fill it.
            CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> if (contact.name?.nickname == null) {
                contact.name = (contact.name ?: StructuredName()).copy(nickname = c.getStringOrNull(CommonDataKinds.Nickname.NAME))
            }
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> contact.phones.add(
                PhoneData(
                    c.getString(CommonDataKinds.Phone.NUMBER),
                    c.getStringOrNull(CommonDataKinds.Phone.NORMALIZED_NUMBER),
                    isPrimary,
                    typeOf(c, PhoneTypeMap),
                    source
                )
            )
            CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                contact.emails.add(Email(c.getString(CommonDataKinds.Email.ADDRESS), isPrimary, typeOf(c, EmailTypeMap), source))
            CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> contact.addresses.add(
                PostalAddress(
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS),
                    typeOf(c, AddressTypeMap),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.STREET),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.CITY),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.REGION),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.POSTCODE),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.COUNTRY),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.POBOX),
                    c.getStringOrNull(CommonDataKinds.StructuredPostal.NEIGHBORHOOD),
                    source
                )
            )
            CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> contact.organizations.add(
                Organization(
                    c.getStringOrNull(CommonDataKinds.Organization.COMPANY),
                    c.getStringOrNull(CommonDataKinds.Organization.TITLE),
                    c.getStringOrNull(CommonDataKinds.Organization.DEPARTMENT),
                    c.getStringOrNull(CommonDataKinds.Organization.PHONETIC_NAME),
                    c.getStringOrNull(CommonDataKinds.Organization.JOB_DESCRIPTION),
                    c.getStringOrNull(CommonDataKinds.Organization.SYMBOL),
                    c.getStringOrNull(CommonDataKinds.Organization.OFFICE_LOCATION),
                    source
                )
            )
            CommonDataKinds.Website.CONTENT_ITEM_TYPE ->
                contact.websites.add(Website(c.getString(CommonDataKinds.Website.URL), typeOf(c, WebsiteTypeMap), source))
            CommonDataKinds.Im.CONTENT_ITEM_TYPE ->
                contact.socialMedias.add(ImAccount(c.getString(CommonDataKinds.Im.DATA), typeOf(c, ImTypeMap), source))
            // A date in neither stored form is skipped.
            CommonDataKinds.Event.CONTENT_ITEM_TYPE -> eventDate.find(c.getString(CommonDataKinds.Event.START_DATE))?.let { m ->
                val (year, month, day) = m.destructured
                // For the "--MM-dd" form the year group is empty and toIntOrNull gives null, e.g.
                // "--03-14" gives year null, month 3, day 14, and "1990-03-14 10:00" gives 1990,
                // 3, 14.
                contact.events.add(Event(year.toIntOrNull(), month.toInt(), day.toInt(), typeOf(c, EventTypeMap), source))
            }
            CommonDataKinds.Relation.CONTENT_ITEM_TYPE ->
                contact.relations.add(Relation(c.getString(CommonDataKinds.Relation.NAME), typeOf(c, RelationTypeMap), source))
            CommonDataKinds.Note.CONTENT_ITEM_TYPE -> contact.notes.add(Note(c.getString(CommonDataKinds.Note.NOTE), source))
            // A null blob skips the row. Metadata is set only when no photo exists yet; an
            // existing photo keeps its metadata and takes the new bytes.
            CommonDataKinds.Photo.CONTENT_ITEM_TYPE -> c.getBlob(c.getColumnIndex(CommonDataKinds.Photo.PHOTO))?.let { bytes ->
                contact.photo = contact.photo?.copy(thumbnail = bytes) ?: Photo(thumbnail = bytes, metadata = source)
            }
        }
    }

    /** The row's TYPE and LABEL in the keys of [typeMap]; a missing TYPE reads as custom. */
    private fun typeOf(c: Cursor, typeMap: TypeMap) =
        typeMap.typeLabel(c.getLongOrNull(CommonDataKinds.Phone.TYPE)?.toInt() ?: 0, c.getStringOrNull(CommonDataKinds.Phone.LABEL))

    /** Adds each contact's raw contacts (id, source id, account) to its rawContactInfos. */
    fun loadIdentifiers(resolver: ContentResolver, contactIds: List<String>, contacts: LinkedHashMap<String, MutableContact>) {
        // Raw contacts are read in the same chunks of 900 and sorted by raw id, so each contact's
        // rawContactInfos follow raw id order.
        contactIds.chunked(900).forEach { chunk ->
            resolver.query(
                RawContacts.CONTENT_URI,
                arrayOf(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SOURCE_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME),
                "${RawContacts.CONTACT_ID} IN (${chunk.joinToString(",") { "?" }})",
                chunk.toTypedArray(),
                RawContacts._ID
            )?.use { c ->
                if (c.moveToFirst()) do {
                    // An account is attached only when both type and name are non-empty; a raw
                    // contact with a null or empty account column gets a null account.
                    val type = c.getStringOrNull(RawContacts.ACCOUNT_TYPE)
                    val name = c.getStringOrNull(RawContacts.ACCOUNT_NAME)
                    // The safe call drops raw contacts whose contact has no entry in the map.
                    contacts[c.getString(RawContacts.CONTACT_ID)]?.rawContactInfos?.add(
                        RawContactInfo(
                            c.getStringOrNull(RawContacts._ID),
                            c.getStringOrNull(RawContacts.SOURCE_ID),
                            if (!type.isNullOrEmpty() && !name.isNullOrEmpty()) AccountInfo(type, name) else null
                        )
                    )
                } while (c.moveToNext())
            }
        }
    }

    /**
     * One contact by id, or by lookup key when [lookup] is set; its Data rows are limited to
     * [rawContactIds] and [account] when given. Null when there is no such contact.
     */
    fun loadContact(
        resolver: ContentResolver,
        id: String,
        properties: Set<String>,
        account: AccountInfo?,
        rawContactIds: List<Long>?,
        lookup: Boolean
    ): Contact? {
        // With lookup set, the key is resolved through CONTENT_LOOKUP_URI; no matching row returns
        // null before any other query runs.
        val contactId = if (!lookup) id else resolver.query(
            Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, id), arrayOf(Contacts._ID), null, null, null
        )?.use { c -> if (c.moveToFirst()) c.getString(Contacts._ID) else null } ?: return null
        val dataProperties = ContactProperties.dataProperties(properties)
        val thumbnailOnly = isThumbnailOnly(dataProperties)
        val mimeTypes = ContactProperties.mimeTypes(properties)
        val rows = loadContactRows(resolver, listOf(contactId), properties, thumbnailOnly)
        // No contact row for the id means no such contact, so null is returned before Data rows
        // are read.
        if (rows.isEmpty()) return null
        // The Data rows are read here, with both limits; the callback then skips its own load
        // and adds the accounts and identifiers.
        if (dataProperties.isNotEmpty() && !thumbnailOnly) {
            loadData(resolver, contactId, null, rawContactIds, account, properties, mimeTypes, dataProperties, rows)
        }
        val result = ArrayList<Contact>()
        // The second argument is fixed to true here, whereas loadContacts passes the computed
        // thumbnailOnly; the callback is invoked once, with the single id.
        BatchLoadCallback(dataProperties, true, resolver, account, properties, mimeTypes, rows, result)(listOf(contactId))
        // Null when the callback added nothing to result.
        return result.firstOrNull()
    }

    /**
     * All contacts ordered by display name, kept to those with a raw contact on [account] and to
     * those matching [filter] ("name": display name contains, "phone"/"email": a number or
     * address contains), then cut to [limit].
     */
    fun loadContacts(
        resolver: ContentResolver,
        properties: Set<String>,
        filter: Map<*, *>?,
        account: AccountInfo?,
        limit: Int?
    ): List<Contact> {
        // A missing or non-string name filter lists every contact, still ordered by display name.
        val name = filter?.get("name") as? String
        // The value is wrapped in % on both sides, so it matches anywhere in the display name.
        var ids = contactIdsOf(
            resolver, Contacts.CONTENT_URI, Contacts._ID,
            name?.let { "${Contacts.DISPLAY_NAME} LIKE ?" }, name?.let { arrayOf("%$it%") }, Contacts.DISPLAY_NAME
        )
        // Each present filter narrows ids in turn; DATA1 holds the number for phone rows and the
        // address for email rows, and both filters must match when both are given.
        for ((key, mimeType) in listOf("phone" to CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "email" to CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
            val value = filter?.get(key) as? String ?: continue
            val matching = contactIdsOf(
                resolver, Data.CONTENT_URI, Data.CONTACT_ID,
                "${Data.MIMETYPE} = ? AND ${Data.DATA1} LIKE ?", arrayOf(mimeType, "%$value%"), null
            ).toSet()
            // Filtering the list keeps the display-name order, while the set makes each membership
            // check cheap.
            ids = ids.filter { it in matching }
        }
        if (account != null) {
            val onAccount = HashSet<String>()
            // The collector fills onAccount for each chunk it is called with; contacts whose id it
            // does not add are dropped next.
            val collect = AccountRawContactCollector(resolver, account, onAccount, 0)
            ids.chunked(900).forEach { collect(it) }
            ids = ids.filter { it in onAccount }
        }
        // The limit counts contacts left after every filter; 0 gives an empty result with no
        // further queries, and a negative value makes take throw.
        if (limit != null) ids = ids.take(limit)
        val dataProperties = ContactProperties.dataProperties(properties)
        val thumbnailOnly = isThumbnailOnly(dataProperties)
        val mimeTypes = ContactProperties.mimeTypes(properties)
        val rows = loadContactRows(resolver, ids, properties, thumbnailOnly)
        val result = ArrayList<Contact>()
        // Here the computed thumbnailOnly is passed, and the callback is invoked once per chunk of
        // at most 900 ids, in display-name order.
        val load = BatchLoadCallback(dataProperties, thumbnailOnly, resolver, account, properties, mimeTypes, rows, result)
        ids.chunked(900).forEach(load)
        return result
    }

    /** The [column] of every row of the query, in row order. */
    private fun contactIdsOf(
        resolver: ContentResolver, uri: Uri, column: String, selection: String?, args: Array<String>?, sortOrder: String?
    ): List<String> = resolver.query(uri, arrayOf(column), selection, args, sortOrder)?.use { c ->
        mutableListOf<String>().apply { if (c.moveToFirst()) do add(c.getString(column)) while (c.moveToNext()) }
    }.orEmpty()
}
