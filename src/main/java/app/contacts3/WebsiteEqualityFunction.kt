package app.contacts3

import android.content.ContentProviderOperation
import fields.Website
import mapping.ContactCursorMapper

/** Deletes a stored website row by its data id. */
object WebsiteEqualityFunction : (Website) -> ContentProviderOperation {
    override fun invoke(website: Website): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(website.metadata, "website")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
