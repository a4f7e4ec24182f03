/*
 * Defines an organization field whose insert writes each of its seven text properties into its own
 * Organization column of one data row.
 */
package fields

import android.content.ContentValues
import app.contacts3.ContactOpsBuilder
import android.provider.ContactsContract.CommonDataKinds.Organization as OrganizationKind

/**
 * Every text property is nullable. Each is passed to putTrimmedString as it is, null included, and
 * no type or label is stored.
 */
data class Organization(
    val name: String?,
    val jobTitle: String?,
    val departmentName: String?,
    val phoneticName: String?,
    val jobDescription: String?,
    val symbol: String?,
    val officeLocation: String?,
    val metadata: ContactSource?,
) : DataField {
    fun withDataId(id: Long) = copy(metadata = metadata.withDataId(id))

    override fun toOperation(rawContactId: Long?, rawContactBackRef: Int, yieldAllowed: Boolean) =
        insertRow(rawContactId, rawContactBackRef, yieldAllowed, OrganizationKind.CONTENT_ITEM_TYPE, ContentValues().apply {
            // name goes to COMPANY and jobTitle to TITLE, so here the property names differ from
            // the column names.
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.COMPANY, name)
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.TITLE, jobTitle)
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.DEPARTMENT, departmentName)
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.PHONETIC_NAME, phoneticName)
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.JOB_DESCRIPTION, jobDescription)
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.SYMBOL, symbol)
            ContactOpsBuilder.putTrimmedString(this, OrganizationKind.OFFICE_LOCATION, officeLocation)
        })
}
