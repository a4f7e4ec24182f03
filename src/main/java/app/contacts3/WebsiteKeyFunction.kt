/*
 * Builds the provider update that rewrites one stored website row with its URL and its mapped type
 * and label. The row is selected by the data id held in the website's metadata.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.Website
import typemap.WebsiteTypeMap
import builders.withTypeLabel

/** Updates a stored website row: its URL, type and label. */
object WebsiteKeyFunction : (Website) -> ContentProviderOperation {
    override fun invoke(website: Website): ContentProviderOperation {
        val pair = WebsiteTypeMap.map(website.type.label, website.type.customLabel)
        // A missing or non-numeric dataId throws IllegalStateException here, before any operation
        // is built.
        val dataId = checkNotNull(website.metadata?.dataId?.toLongOrNull()) {
            "Cannot update website without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                withValue(ContactsContract.CommonDataKinds.Website.URL, website.url)
                withTypeLabel(pair)
            }
            .build()
    }
}
