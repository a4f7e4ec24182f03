/*
 * Binds a fixed kind so Organization.toOperation can be used as a two-argument function.
 */
package app.contacts3

import android.content.ContentProviderOperation
import fields.Organization

class OrganizationOpAdapter(
    val kind: Int
) : (Organization, Boolean) -> ContentProviderOperation {
    override fun invoke(org: Organization, include: Boolean): ContentProviderOperation {
        return org.toOperation(null, kind, include)
    }

}
