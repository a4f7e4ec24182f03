package typemap

import labels.TypeLabel

/**
 * Maps the type keys of one data kind to Android's TYPE codes and back. Code 0 is TYPE_CUSTOM,
 * whose text goes in the LABEL column.
 */
open class TypeMap(private val default: String, vararg types: Pair<String, Int>) {
    private val codes = mapOf(*types)

    /** A custom label, or a key this kind lacks, gives TYPE_CUSTOM with that text as label. */
    fun map(type: String, label: String?): Pair<Int, String?> {
        val code = codes[type]
        return if (code != null && label.isNullOrEmpty()) code to null else 0 to (label ?: type)
    }

    /** Reads a stored TYPE and LABEL back into a TypeLabel. */
    fun typeLabel(code: Int, label: String?): TypeLabel =
        codes.entries.firstOrNull { it.value == code }?.let { TypeLabel(it.key) } ?: TypeLabel("custom", label)

    /** Reads a JSON label: a known key, else custom text; empty gives the kind's default. */
    fun parse(label: String): TypeLabel = when {
        label.isEmpty() -> TypeLabel(default)
        label in codes -> TypeLabel(label)
        else -> TypeLabel("custom", label)
    }
}

object PhoneTypeMap : TypeMap(
    "mobile", "home" to 1, "mobile" to 2, "work" to 3, "faxWork" to 4, "faxHome" to 5, "pager" to 6, "other" to 7,
    "callback" to 8, "car" to 9, "companyMain" to 10, "isdn" to 11, "main" to 12, "otherFax" to 13, "radio" to 14,
    "telex" to 15, "ttyTdd" to 16, "workMobile" to 17, "workPager" to 18, "assistant" to 19, "mms" to 20,
)

object EmailTypeMap : TypeMap("other", "home" to 1, "work" to 2, "other" to 3, "mobile" to 4)

object AddressTypeMap : TypeMap("other", "home" to 1, "work" to 2, "other" to 3)

object EventTypeMap : TypeMap("other", "anniversary" to 1, "other" to 2, "birthday" to 3)

object RelationTypeMap : TypeMap(
    "relative", "assistant" to 1, "brother" to 2, "child" to 3, "domesticPartner" to 4, "father" to 5,
    "friend" to 6, "manager" to 7, "mother" to 8, "parent" to 9, "partner" to 10, "referredBy" to 11,
    "relative" to 12, "sister" to 13, "spouse" to 14,
)

object WebsiteTypeMap : TypeMap(
    "other", "homepage" to 1, "blog" to 2, "profile" to 3, "home" to 4, "work" to 5, "ftp" to 6, "other" to 7,
)

object ImTypeMap : TypeMap("other", "home" to 1, "work" to 2, "other" to 3)
