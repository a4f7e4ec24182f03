package app.contacts3

import android.content.ContentProviderOperation
import fields.Relation
import mapping.ContactCursorMapper

/** Deletes a stored relation row by its data id. */
object RelationEqualityFunction : (Relation) -> ContentProviderOperation {
    override fun invoke(relation: Relation): ContentProviderOperation {
        val dataId = ContactCursorMapper.requireDataId(relation.metadata, "relation")
        return ContactCursorMapper.buildDelete(dataId)
    }
}
