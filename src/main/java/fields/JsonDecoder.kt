package fields

import contact.sync.JsonMapperFunction
import typemap.AddressTypeMap
import typemap.EmailTypeMap
import typemap.EventTypeMap
import typemap.ImTypeMap
import typemap.PhoneTypeMap
import typemap.RelationTypeMap
import typemap.WebsiteTypeMap

/**
 * JSON readers of the field parts, by [kind]: the label kinds (1 address, 2 email, 4 event,
 * 8 phone, 11 relation, 13 social media, 15 website) read a label string into a TypeLabel; every
 * other kind reads a metadata map into a ContactSource.
 */
class JsonDecoder(val kind: Int) : (Any) -> Any? {
    override fun invoke(value: Any): Any? = when (kind) {
        1 -> AddressTypeMap.parse(value as String)
        2 -> EmailTypeMap.parse(value as String)
        4 -> EventTypeMap.parse(value as String)
        8 -> PhoneTypeMap.parse(value as String)
        11 -> RelationTypeMap.parse(value as String)
        13 -> ImTypeMap.parse(value as String)
        15 -> WebsiteTypeMap.parse(value as String)
        else -> JsonMapperFunction(7)(value)
    }
}
