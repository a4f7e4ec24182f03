/*
 * Makes a delete operation for an organization's data row, using the id that
 * ContactCursorMapper.requireDataId reads from its metadata.
 */
package app.contacts3

import android.content.ContentProviderOperation
import fields.Organization
import mapping.ContactCursorMapper

object OrganizationDeleteOperation : (Organization) -> ContentProviderOperation {
    override fun invoke(organization: Organization): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(organization.metadata, "organization")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
