/*
 * Turns a relation into an update of its ContactsContract.Data row, matched by _ID from metadata,
 * writing the related name and the mapped type and label.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.Relation
import typemap.RelationTypeMap
import builders.withTypeLabel

object RelationUpdateOperation : (Relation) -> ContentProviderOperation {
    override fun invoke(relation: Relation): ContentProviderOperation {
        val pair = RelationTypeMap.map(relation.type.label, relation.type.customLabel)
        // A missing or non-numeric dataId throws IllegalStateException before the operation is
        // built.
        val dataId = checkNotNull(relation.metadata?.dataId?.toLongOrNull()) {
            "Cannot update relation without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                // The name is written as given, without the trimming the organization update uses.
                withValue(ContactsContract.CommonDataKinds.Relation.NAME, relation.name)
                withTypeLabel(pair)
            }
            .build()
    }
}
