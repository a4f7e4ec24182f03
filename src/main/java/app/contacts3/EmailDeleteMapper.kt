package app.contacts3

import model.Email
import mappers.ContactCursorMapper
import android.content.ContentProviderOperation
import kotlin.jvm.functions.Function1

object EmailDeleteMapper : Function1<Email, ContentProviderOperation> {
    override fun invoke(email: Email): ContentProviderOperation {
        // The delete is built from the email's source metadata, with "email" as the kind name.
        val raw = ContactCursorMapper.requireValue(email.source, "email")
        return ContactCursorMapper.deleteOperation(raw)
    }
}
