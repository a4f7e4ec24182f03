package compat

import android.content.Context
import android.os.Process

/**
 * Permission checks for the contacts code.
 */
object ContactMapper {
    /** Whether this process holds [permission]: PERMISSION_GRANTED or PERMISSION_DENIED. */
    fun hasPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
