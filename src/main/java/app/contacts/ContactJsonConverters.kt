/*
 * Converts contact model objects to and from JSON-style maps, with the integer kind given at
 * construction choosing one conversion per instance. Each instance is called as a plain function
 * that takes and returns Any?, so it can be passed wherever ContactCursorMapper or another
 * converter expects a mapper. Encoding kinds build String-keyed maps from a model object, and
 * decoding kinds read such maps back. Nested values are often handed to another
 * ContactJsonConverters, JsonMapperFunction or JsonDecoder built with a fixed kind. For example,
 * kind 12 nests kind 3, which nests kind 5, while kind 25 nests kind 4, which nests kind 6.
 */
package app.contacts

import accounts.AccountInfo
import android.util.Base64
import contact.sync.AndroidData
import contact.sync.AndroidIdentifiers
import contact.sync.ContactMetadata
import contact.sync.JsonMapperFunction
import contact.sync.RawContactInfo
import fields.ContactSource
import fields.Email
import fields.Event
import fields.ImAccount
import fields.JsonDecoder
import fields.Note
import fields.Organization
import fields.Photo
import fields.PhoneData
import fields.PostalAddress
import fields.Relation
import fields.StructuredName
import fields.Website
import mapping.ContactCursorMapper

/**
 * JSON mapper functions for the contact model objects, selected by [kind].
 */
class ContactJsonConverters(
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * The argument is cast to the type the chosen kind expects, so an argument of the wrong type
     * throws ClassCastException rather than returning null. Kinds 0 to 28 have their own branches.
     * Every other value, negative ones included, falls through to the Email decoder at the end.
     */
    override fun invoke(value: Any?): Any? = when (kind) {
        // Returns true when the value plus one is a multiple of 100: 99 gives 100 % 100 = 0, so
        // true, and 100 gives 101 % 100 = 1, so false.
        0 -> ((value as Int) + 1) % 100 == 0
        1 -> {
            // The cast only checks the argument type; the number itself is not used, and the
            // branch returns the string "?".
            value as Long
            "?"
        }
        2 -> {
            // Same as kind 1 but for a String argument.
            value as String
            "?"
        }
        3 -> {  // AndroidIdentifiers to JSON
            // Writes the lookup key and the raw contact list, with each raw contact encoded by a
            // kind 5 converter.
            val ai = value as AndroidIdentifiers
            buildMap<String, Any?> {
                ContactCursorMapper.putValue(this, "lookupKey", ai.lookupKey)
                ContactCursorMapper.putMappedList(this, "rawContacts", ai.rawContacts, ContactJsonConverters(5))
            }
        }
        4 -> {  // AndroidIdentifiers from JSON
            // Rebuilds identifiers from a map shaped like kind 3 output. Raw contact entries are
            // decoded by kind 6, and any entry that decodes to null is dropped by filterNotNull.
            val map = value as Map<String, Any?>
            if (map != null) {
                AndroidIdentifiers(
                    lookupKey = ContactCursorMapper.readValue("lookupKey", map) as String?,
                    rawContacts = ContactCursorMapper
                        .readMappedList(map, "rawContacts", ContactJsonConverters(6))
                        .filterNotNull()
                )
            } else null
        }
        5 -> {  // RawContactInfo to JSON
            // Only non-null fields become keys, so a raw contact with no account produces a map
            // without an "account" entry. The account is written through its own toJson.
            val info = value as RawContactInfo
            buildMap<String, Any?> {
                info.rawContactId?.let { put("rawContactId", it) }
                info.sourceId?.let { put("sourceId", it) }
                info.account?.let { put("account", it.toJson()) }
            }
        }
        6 -> {  // RawContactInfo from JSON
            val map = value as Map<String, Any?>
            if (map != null) {
                // A missing or non-map "account" entry gives a null account rather than an error.
                val accountMap = map["account"] as? Map<String, Any?>
                val account = accountMap?.let {
                    val name = it["name"] as? String
                    val type = it["type"] as? String
                    // Both name and type must be non-empty, so {"name": "a", "type": ""} gives a
                    // null account. AccountInfo takes type first, then name.
                    if (name.isNullOrEmpty() || type.isNullOrEmpty()) null else AccountInfo(type, name)
                }
                // rawContactId and sourceId use safe casts, so a missing key or a value of another
                // type, such as a number, becomes null.
                RawContactInfo(
                    rawContactId = map["rawContactId"] as? String,
                    sourceId = map["sourceId"] as? String,
                    account = account
                )
            } else null
        }
        // Hands the whole conversion to PhoneData.toJson; kind 28 reads the result back.
        7 -> (value as PhoneData).toJson()  // PhoneData to JSON
        8 -> {  // Relation to JSON
            val r = value as Relation
            // The name and label keys are always written. The metadata key appears only when
            // metadata is non-null, converted by JsonMapperFunction(11).
            mutableMapOf<String, Any?>(
                "name" to r.name,
                "label" to r.type.label(),
            ).also { m -> r.metadata?.let { s -> m["metadata"] = JsonMapperFunction(11)(s) } }
        }
        9 -> {  // Note to JSON
            val n = value as Note
            // Follows the same pattern as Relation: the note key is always written, and metadata
            // only when non-null, through JsonMapperFunction(8).
            mutableMapOf<String, Any?>(
                "note" to n.note,
            ).also { m -> n.metadata?.let { s -> m["metadata"] = JsonMapperFunction(8)(s) } }
        }
        10 -> {  // Photo to JSON
            val p = value as Photo
            // Image bytes are stored as Base64 text with NO_WRAP, so the strings hold no line
            // breaks; kind 20 reads them back. An absent thumbnail, full-size image or metadata
            // leaves its key out.
            LinkedHashMap<String, Any?>().also { m ->
                p.thumbnail?.let { m["thumbnail"] = Base64.encodeToString(it, Base64.NO_WRAP) }
                p.fullSize?.let { m["fullSize"] = Base64.encodeToString(it, Base64.NO_WRAP) }
                p.metadata?.let { m["metadata"] = it.toJson() }
            }
        }
        11 -> {  // StructuredName to JSON
            val n = value as StructuredName
            // Key order follows the order of the putValue calls, because LinkedHashMap keeps
            // insertion order. Metadata goes through putMapped with JsonMapperFunction(6).
            LinkedHashMap<String, Any?>().also { m ->
                ContactCursorMapper.putValue(m, "first", n.first)
                ContactCursorMapper.putValue(m, "middle", n.middle)
                ContactCursorMapper.putValue(m, "last", n.last)
                ContactCursorMapper.putValue(m, "prefix", n.prefix)
                ContactCursorMapper.putValue(m, "suffix", n.suffix)
                ContactCursorMapper.putValue(m, "phoneticFirst", n.phoneticFirst)
                ContactCursorMapper.putValue(m, "phoneticMiddle", n.phoneticMiddle)
                ContactCursorMapper.putValue(m, "phoneticLast", n.phoneticLast)
                ContactCursorMapper.putValue(m, "nickname", n.nickname)
                ContactCursorMapper.putMapped(m, "metadata", n.metadata, JsonMapperFunction(6))
            }
        }
        12 -> {  // AndroidData to JSON
            // identifiers is nested through a kind 3 converter, which in turn encodes each raw
            // contact with kind 5; kind 25 is the reverse.
            val d = value as AndroidData
            buildMap<String, Any?> {
                ContactCursorMapper.putValue(this, "isFavorite", d.isFavorite)
                ContactCursorMapper.putValue(this, "customRingtone", d.customRingtone)
                ContactCursorMapper.putValue(this, "sendToVoicemail", d.sendToVoicemail)
                ContactCursorMapper.putValue(this, "lastUpdatedTimestamp", d.lastUpdatedTimestamp)
                ContactCursorMapper.putMapped(this, "identifiers", d.identifiers, ContactJsonConverters(3))
                ContactCursorMapper.putValue(this, "debugData", d.debugData)
            }
        }
        13 -> {  // ContactMetadata to JSON
            val cm = value as ContactMetadata
            // Properties are sorted before writing, so the same set always encodes to the same
            // list order; for example, {"b", "a"} becomes ["a", "b"]. Accounts are written as
            // held.
            mapOf<String, Any?>(
                "properties" to cm.properties.sorted().toList(),
                "accounts" to cm.accounts,
            )
        }
        14 -> {  // Email to JSON
            val e = value as Email
            // address and label are always written, while isPrimary and metadata appear only when
            // non-null. The Email decoder at the end reads a missing isPrimary back as null.
            mutableMapOf<String, Any?>(
                "address" to e.address,
                "label" to e.type.label(),
            ).also { m ->
                e.isPrimary?.let { m["isPrimary"] = it }
                e.metadata?.let { s -> m["metadata"] = JsonMapperFunction(4)(s) }
            }
        }
        15 -> {  // PostalAddress to JSON
            val a = value as PostalAddress
            // The label is always present. The other address parts go through putValue, and
            // metadata is converted by JsonMapperFunction(3).
            mutableMapOf<String, Any?>("label" to a.type.label()).also { m ->
                ContactCursorMapper.putValue(m, "formatted", a.formatted)
                ContactCursorMapper.putValue(m, "street", a.street)
                ContactCursorMapper.putValue(m, "city", a.city)
                ContactCursorMapper.putValue(m, "state", a.state)
                ContactCursorMapper.putValue(m, "postalCode", a.postalCode)
                ContactCursorMapper.putValue(m, "country", a.country)
                ContactCursorMapper.putValue(m, "poBox", a.poBox)
                ContactCursorMapper.putValue(m, "neighborhood", a.neighborhood)
                ContactCursorMapper.putMapped(m, "metadata", a.metadata, JsonMapperFunction(3))
            }
        }
        16 -> {  // Organization to JSON
            val o = value as Organization
            // Starts from an empty map, so unlike Email or Website no label key is written. Every
            // field goes through putValue, and metadata goes through JsonMapperFunction(9).
            mutableMapOf<String, Any?>().also { m ->
                ContactCursorMapper.putValue(m, "name", o.name)
                ContactCursorMapper.putValue(m, "jobTitle", o.jobTitle)
                ContactCursorMapper.putValue(m, "departmentName", o.departmentName)
                ContactCursorMapper.putValue(m, "phoneticName", o.phoneticName)
                ContactCursorMapper.putValue(m, "jobDescription", o.jobDescription)
                ContactCursorMapper.putValue(m, "symbol", o.symbol)
                ContactCursorMapper.putValue(m, "officeLocation", o.officeLocation)
                ContactCursorMapper.putMapped(m, "metadata", o.metadata, JsonMapperFunction(9))
            }
        }
        17 -> {  // Website to JSON
            val w = value as Website
            // url and label always appear; metadata is added through JsonMapperFunction(13) only
            // when non-null.
            mutableMapOf<String, Any?>(
                "url" to w.url,
                "label" to w.type.label(),
            ).also { m -> w.metadata?.let { s -> m["metadata"] = JsonMapperFunction(13)(s) } }
        }
        18 -> {  // ImAccount to JSON
            val im = value as ImAccount
            // username and label always appear; metadata is added through JsonMapperFunction(12)
            // only when non-null.
            mutableMapOf<String, Any?>(
                "username" to im.username,
                "label" to im.type.label(),
            ).also { m -> im.metadata?.let { s -> m["metadata"] = JsonMapperFunction(12)(s) } }
        }
        19 -> {  // Event to JSON
            val e = value as Event
            // month, day and label are always written, while year is written only when non-null.
            // An event without a year therefore decodes through kind 22 with year null.
            mutableMapOf<String, Any?>(
                "month" to e.month,
                "day" to e.day,
                "label" to e.type.label(),
            ).also { m ->
                e.year?.let { m["year"] = it }
                e.metadata?.let { s -> m["metadata"] = JsonMapperFunction(5)(s) }
            }
        }
        20 -> {  // Photo
            val map = value as Map<String, Any?>
            // Invalid Base64 text makes Base64.decode throw IllegalArgumentException. The
            // exception is caught, so only that image becomes null and the rest of the photo still
            // decodes. A missing or non-string key also gives null.
            Photo(
                thumbnail = (map["thumbnail"] as? String)?.let { try { android.util.Base64.decode(it, android.util.Base64.DEFAULT) } catch (_: IllegalArgumentException) { null } },
                fullSize = (map["fullSize"] as? String)?.let { try { android.util.Base64.decode(it, android.util.Base64.DEFAULT) } catch (_: IllegalArgumentException) { null } },
                metadata = (map["metadata"] as? Map<String, Any?>)?.let { JsonDecoder(10)(it) } as ContactSource?
            )
        }
        21 -> {  // ImAccount
            val map = value as Map<String, Any?>
            // username uses a hard cast, so a missing or non-string username throws. The label is
            // read by readLabel with JsonDecoder(13), and metadata with JsonDecoder(14).
            ImAccount(
                username = map["username"] as String,
                type = ContactCursorMapper.readLabel(map, JsonDecoder(13)),
                metadata = ContactCursorMapper.readMapped(map, "metadata", JsonDecoder(14)) as ContactSource?
            )
        }
        22 -> {  // Event
            val map = value as Map<String, Any?>
            // A missing or non-Int month or day defaults to 1, while a missing year stays null. So
            // {"month": 3} decodes to month 3, day 1, year null.
            Event(
                year = map["year"] as? Int,
                month = map["month"] as? Int ?: 1,
                day = map["day"] as? Int ?: 1,
                type = ContactCursorMapper.readLabel(map, JsonDecoder(4)),
                metadata = ContactCursorMapper.readMapped(map, "metadata", JsonDecoder(5)) as ContactSource?
            )
        }
        23 -> {  // Relation
            val map = value as Map<String, Any?>
            // name uses a hard cast, so a map without a String name throws. Label and metadata use
            // JsonDecoder(11) and JsonDecoder(12).
            Relation(
                name = map["name"] as String,
                type = ContactCursorMapper.readLabel(map, JsonDecoder(11)),
                metadata = ContactCursorMapper.readMapped(map, "metadata", JsonDecoder(12)) as ContactSource?
            )
        }
        24 -> {  // Note
            val map = value as Map<String, Any?>
            // Metadata is decoded by JsonDecoder(6) only when the entry is a map. The note text
            // uses a hard cast and must be a String.
            Note(
                metadata = (map["metadata"] as? Map<String, Any?>)?.let { JsonDecoder(6)(it) } as ContactSource?,
                note = map["note"] as String
            )
        }
        25 -> {  // AndroidData
            val map = value as Map<String, Any?>
            if (map != null) {
                // lastUpdatedTimestamp accepts any Number and converts it with toLong, so an Int 5
                // or a Double 5.9 both become 5L. The other fields use readValue with a cast, and
                // identifiers are decoded by kind 4.
                AndroidData(
                    isFavorite = ContactCursorMapper.readValue("isFavorite", map) as Boolean?,
                    customRingtone = ContactCursorMapper.readValue("customRingtone", map) as String?,
                    sendToVoicemail = ContactCursorMapper.readValue("sendToVoicemail", map) as Boolean?,
                    lastUpdatedTimestamp = (map["lastUpdatedTimestamp"] as? Number)?.toLong(),
                    identifiers = ContactCursorMapper.readMapped(map, "identifiers", ContactJsonConverters(4)) as AndroidIdentifiers?,
                    debugData = ContactCursorMapper.readValue("debugData", map) as Map<String, Any?>?
                )
            } else null
        }
        26 -> {  // ContactMetadata
            val map = value as Map<String, Any?>
            // Each property must be a String or the cast throws. Duplicates collapse in the set,
            // and a missing list gives empty properties.
            ContactMetadata(
                properties = (map["properties"] as? List<*>).orEmpty().map { it as String }.toSet(),
                accounts = (map["accounts"] as? List<*>).orEmpty().mapNotNull { obj ->
                    val m = obj as? Map<String, Any?> ?: return@mapNotNull null
                    val name = m["name"] as? String ?: return@mapNotNull null
                    val type = m["type"] as? String ?: return@mapNotNull null
                    mapOf("name" to name, "type" to type)
                },
            )
        }
        27 -> {  // StructuredName
            val map = value as Map<String, Any?>
            // Every name part uses a safe cast, so missing keys become null. Metadata is decoded
            // by JsonMapperFunction(7) only when the entry is a map.
            StructuredName(
                first = map["first"] as? String,
                middle = map["middle"] as? String,
                last = map["last"] as? String,
                prefix = map["prefix"] as? String,
                suffix = map["suffix"] as? String,
                phoneticFirst = map["phoneticFirst"] as? String,
                phoneticMiddle = map["phoneticMiddle"] as? String,
                phoneticLast = map["phoneticLast"] as? String,
                nickname = map["nickname"] as? String,
                metadata = (map["metadata"] as? Map<String, Any?>)?.let { JsonMapperFunction(7)(it) } as ContactSource?,
            )
        }
        28 -> {  // PhoneData
            val a = value as Map<String, Any?>
            // number must be a String or the cast throws. normalizedNumber and isPrimary fall back
            // to null, the label comes from readLabel with JsonDecoder(8), and metadata comes from
            // JsonDecoder(9).
            PhoneData(
                number = a["number"] as String,
                normalizedNumber = a["normalizedNumber"] as? String,
                isPrimary = a["isPrimary"] as? Boolean,
                type = ContactCursorMapper.readLabel(a, JsonDecoder(8)),
                metadata = ContactCursorMapper.readMapped(a, "metadata", JsonDecoder(9)) as ContactSource?
            )
        }
        else -> {  // Email
            val e = value as Map<String, Any?>
            // Decodes an Email map for any kind not matched above. address must be a String,
            // isPrimary may be missing, and label and metadata use JsonDecoder(2) and
            // JsonDecoder(3).
            Email(
                address = e["address"] as String,
                isPrimary = e["isPrimary"] as? Boolean,
                type = ContactCursorMapper.readLabel(e, JsonDecoder(2)),
                metadata = ContactCursorMapper.readMapped(e, "metadata", JsonDecoder(3)) as ContactSource?
            )
        }
    }
}
