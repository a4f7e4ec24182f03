/*
 * When the new contact has a name, replaces the name and nickname data rows of one raw contact
 * with rows for that name, appending the operations to the shared list. The raw contact id comes
 * from the existing name's metadata and falls back to fallbackId when that is missing or not
 * numeric.
 */
package app.contacts3

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.StructuredName
import contact.sync.Contact

class NameOpsBuilder(
    val newContact: Contact,
    val existingContact: Contact,
    val fallbackId: Long,
    val ops: ArrayList<ContentProviderOperation>
) : () -> Unit {

    override fun invoke() {
        // A null new name adds no operations, so the existing name rows stay.
        newContact.name?.let { newName ->
            val rawContactId = existingContact.name?.metadata?.rawContactId?.toLongOrNull() ?: fallbackId
            buildList {
                // The delete goes in first, so when the batch is applied in order the old name and
                // nickname rows are removed before the new ones are inserted.
                add(
                    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                            "raw_contact_id = ? AND (mimetype = ? OR mimetype = ?)",
                            arrayOf(
                                rawContactId.toString(),
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                            )
                        )
                        .build()
                )
                val newOps = buildList {
                    // Name rows are built with kind 0 and include false.
                    add(newName.toOperation(rawContactId, 0, false))
                    if (StructuredName.nicknameOf(newName.nickname) != null) {
                        add(newName.toNicknameOperation(rawContactId, 0, false))
                    }
                }
                addAll(newOps)
            }.let(ops::addAll)
        }
    }

}
