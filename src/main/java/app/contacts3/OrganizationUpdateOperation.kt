/*
 * Turns an organization into an update of its ContactsContract.Data row, found by the _ID taken
 * from metadata, and sets all seven organization columns in one operation.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.Organization

object OrganizationUpdateOperation : (Organization) -> ContentProviderOperation {
    override fun invoke(organization: Organization): ContentProviderOperation {
        // Fails with IllegalStateException when metadata or dataId is missing or dataId does not
        // parse as a Long, so no operation is built for an organization that has no stored row.
        val dataId = checkNotNull(organization.metadata?.dataId?.toLongOrNull()) {
            "Cannot update organization without dataId in metadata"
        }
        // The id is bound as a selection argument, so dataId 42 becomes "_ID = ?" with "42" and
        // the update affects only that row.
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                // Every field is written, trimmed; a blank or missing one clears its column.
                withValue(
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    organization.name?.trim()?.ifEmpty { null }
                )
                // For example, a jobTitle of "  Manager " is stored as "Manager", while "   "
                // trims to "", which ifEmpty turns into null.
                withValue(
                    ContactsContract.CommonDataKinds.Organization.TITLE,
                    organization.jobTitle?.trim()?.ifEmpty { null }
                )
                withValue(
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    organization.departmentName?.trim()?.ifEmpty { null }
                )
                withValue(
                    ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                    organization.jobDescription?.trim()?.ifEmpty { null }
                )
                withValue(
                    ContactsContract.CommonDataKinds.Organization.SYMBOL,
                    organization.symbol?.trim()?.ifEmpty { null }
                )
                withValue(
                    ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                    organization.phoneticName?.trim()?.ifEmpty { null }
                )
                withValue(
                    ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
                    organization.officeLocation?.trim()?.ifEmpty { null }
                )
            }
            .build()
    }
}
