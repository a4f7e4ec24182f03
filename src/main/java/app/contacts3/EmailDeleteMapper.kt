/*
 * Turns an email into a delete operation for its contacts data row, using the row id that
 * ContactCursorMapper requires from the metadata.
 */
package app.contacts3

import fields.Email
import mapping.ContactCursorMapper
import android.content.ContentProviderOperation
import kotlin.Function1

object EmailDeleteMapper : Function1<Email, ContentProviderOperation> {
    override fun invoke(email: Email): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(email.metadata, "email")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
