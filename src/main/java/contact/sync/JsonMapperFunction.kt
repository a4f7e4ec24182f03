/*
 * Converts contact field values with one function whose behavior is fixed by the integer kind
 * given at construction. Kinds 0, 1, 2 and 7 build PostalAddress, Organization, Website or
 * ContactSource from a JSON-style map. These kinds pass labels and metadata to ContactCursorMapper
 * helpers along with JsonDecoder objects of other codes. The remaining kinds serialize a
 * ContactSource, test a Note, return "?" for a string, or read a field's metadata dataId.
 */
package contact.sync

import fields.ContactSource
import fields.Email
import fields.Event
import fields.JsonDecoder
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.PostalAddress
import fields.Relation
import fields.Website
import mapping.ContactCursorMapper

/** Bundles several field mapping functions; [kind] selects which one runs. */
class JsonMapperFunction(
    private val kind: Int
) : Function1<Any, Any?> {

    /**
     * Inputs are converted with hard as casts, so a wrong input type throws; only values read from
     * a map use as? and become null.
     */
    override fun invoke(obj: Any): Any? {
        // Any kind above 28, or any negative kind, reaches the else branch, which requires a
        // PhoneData.
        return when (kind) {
            0 -> {
                val json = obj as Map<*, *>
                val label = ContactCursorMapper.readLabel(json, JsonDecoder(1))
                // Absent keys or non-string values become null through as?, so each address part
                // is optional.
                val formatted = json["formatted"] as? String
                val street = json["street"] as? String
                val city = json["city"] as? String
                val state = json["state"] as? String
                val postalCode = json["postalCode"] as? String
                val country = json["country"] as? String
                val poBox = json["poBox"] as? String
                val neighborhood = json["neighborhood"] as? String
                // readMapped is given the "metadata" key, and its result is hard-cast to
                // ContactSource?, so null passes but any other type throws.
                val metadata = ContactCursorMapper.readMapped(json, "metadata", JsonDecoder(0)) as ContactSource?
                PostalAddress(
                    formatted,
                    label,
                    street, city, state, postalCode, country, poBox, neighborhood, metadata
                )
            }
            1 -> {
                val json = obj as Map<*, *>
                Organization(
                    json["name"] as? String,
                    json["jobTitle"] as? String,
                    json["departmentName"] as? String,
                    json["phoneticName"] as? String,
                    json["jobDescription"] as? String,
                    json["symbol"] as? String,
                    json["officeLocation"] as? String,
                    ContactCursorMapper.readMapped(json, "metadata", JsonDecoder(7)) as ContactSource?
                )
            }
            2 -> {
                val json = obj as Map<*, *>
                // url is hard-cast to non-null String, so a map without a string url throws.
                val url = json["url"] as String
                val label = ContactCursorMapper.readLabel(json, JsonDecoder(15))
                val metadata = ContactCursorMapper.readMapped(json, "metadata", JsonDecoder(16)) as ContactSource?
                Website(
                    url,
                    label,
                    metadata
                )
            }
            // Kinds 3 to 6 and 8 to 13 share this body: they serialize a ContactSource with
            // toJson.
            3 -> (obj as ContactSource).toJson()
            4 -> (obj as ContactSource).toJson()
            5 -> (obj as ContactSource).toJson()
            6 -> (obj as ContactSource).toJson()
            7 -> {
                val json = obj as Map<*, *>
                // Both ids are optional; for example {"dataId": "5"} gives ContactSource("5",
                // null).
                ContactSource(json["dataId"] as? String, json["rawContactId"] as? String)
            }
            8 -> (obj as ContactSource).toJson()
            9 -> (obj as ContactSource).toJson()
            10 -> (obj as ContactSource).toJson()
            11 -> (obj as ContactSource).toJson()
            12 -> (obj as ContactSource).toJson()
            13 -> (obj as ContactSource).toJson()
            14 -> {
                // The cast only rejects non-strings and the content never matters; kinds 15 to 17
                // and 19 to 23 likewise return "?".
                obj as String
                "?"
            }
            15 -> {
                obj as String
                "?"
            }
            16 -> {
                obj as String
                "?"
            }
            17 -> {
                obj as String
                "?"
            }
            // Yields a Boolean rather than an object: false for an empty note, true otherwise.
            18 -> (obj as Note).note.isNotEmpty()
            19 -> {
                obj as String
                "?"
            }
            20 -> {
                obj as String
                "?"
            }
            21 -> {
                obj as String
                "?"
            }
            22 -> {
                obj as String
                "?"
            }
            23 -> {
                obj as String
                "?"
            }
            // Kinds 24 to 28 and the else branch read metadata?.dataId, giving null when metadata
            // is absent or carries no dataId.
            24 -> (obj as Relation).metadata?.dataId
            25 -> (obj as PostalAddress).metadata?.dataId
            26 -> (obj as Organization).metadata?.dataId
            27 -> (obj as Event).metadata?.dataId
            28 -> (obj as Email).metadata?.dataId
            else -> (obj as PhoneData).metadata?.dataId
        }
    }
}
