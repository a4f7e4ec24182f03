package callbacks

import accounts.AccountInfo
import android.content.ContentResolver
import app.contacts3.ContactAccounts

/**
 * Supplies the default account when it is first needed: kind 1 hands back the account already
 * read, kind 2 reads it from the contacts provider through the resolver in [arg].
 */
class IdGenerator(val kind: Int, val arg: Any?) : () -> AccountInfo? {
    override fun invoke(): AccountInfo? =
        if (kind == 1) arg as AccountInfo? else ContactAccounts.getDefaultAccount(arg as ContentResolver)
}
