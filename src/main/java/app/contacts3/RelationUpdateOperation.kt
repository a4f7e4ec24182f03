package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import model.Relation
import types.RelationTypeMaps
import util.ContentValueUtils

object RelationUpdateOperation : (Relation) -> ContentProviderOperation {
    override fun invoke(relation: Relation): ContentProviderOperation {
        val pair = RelationTypeMaps.toPair(relation.typeLabel.type, relation.typeLabel.label)
        // Throws IllegalStateException when the source id is absent or not numeric.
        val dataId = checkNotNull(relation.source?.id?.toLongOrNull()) {
            "Cannot update relation without dataId in metadata"
        }
        return ContentProviderOperation
            .newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            .apply {
                // NAME is always written, even when null. Only the type pair accompanies it, with
                // no separate label call as in the phone update.
                withValue(ContactsContract.CommonDataKinds.Relation.NAME, relation.name)
                ContentValueUtils.putTypePair(this, pair)
            }
            .build()
    }
}
