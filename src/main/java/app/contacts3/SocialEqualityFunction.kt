package app.contacts3

import android.content.ContentProviderOperation
import fields.ImAccount
import mapping.ContactCursorMapper

/** Deletes a stored IM row by its data id. */
object SocialEqualityFunction : (ImAccount) -> ContentProviderOperation {
    override fun invoke(social: ImAccount): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(social.metadata, "social media")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
