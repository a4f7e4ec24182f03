package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.Organization

object OrganizationUpdateOperation : (Organization) -> ContentProviderOperation {
    override fun invoke(organization: Organization): ContentProviderOperation {
        // Throws IllegalStateException when the source or its id is absent or not numeric, since
        // the row is addressed by id alone.
        val dataId = checkNotNull(organization.metadata?.dataId?.toLongOrNull()) {
            "Cannot update organization without dataId in metadata"
        }
        // Selecting on Data._ID matches at most one row, whatever its contact or mimetype.
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                // Only fields passing hasValue are written, trimmed. Columns left out of an update
                // keep their stored values, so a blank field here never clears the existing
                // company, title or other column.
                if (Organization.hasValue(organization.name)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        organization.name?.trim()
                    )
                }
                if (Organization.hasValue(organization.jobTitle)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.TITLE,
                        organization.jobTitle?.trim()
                    )
                }
                if (Organization.hasValue(organization.departmentName)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        organization.departmentName?.trim()
                    )
                }
                if (Organization.hasValue(organization.jobDescription)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                        organization.jobDescription?.trim()
                    )
                }
                if (Organization.hasValue(organization.symbol)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.SYMBOL,
                        organization.symbol?.trim()
                    )
                }
                if (Organization.hasValue(organization.phoneticName)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                        organization.phoneticName?.trim()
                    )
                }
                if (Organization.hasValue(organization.officeLocation)) {
                    withValue(
                        ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
                        organization.officeLocation?.trim()
                    )
                }
            }
            .build()
    }
}
