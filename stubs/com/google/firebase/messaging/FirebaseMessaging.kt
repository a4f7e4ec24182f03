// Stand-in for Firebase Messaging (a cloud service that can't be had here): only the members this code calls,
// under their shrunk names.
package com.google.firebase.messaging

/**
 * The messaging client, holding the auto-init flag.
 */
class FirebaseMessaging private constructor() {
    /** The auto-init flag. */
    @JvmField
    val e = AutoInit()

    /** Sets the auto-init flag. */
    fun i(enabled: Boolean) {
        e.enabled = enabled
    }

    /**
     * Whether the client starts by itself; on unless turned off.
     */
    class AutoInit {
        @Volatile
        internal var enabled = true

        /** Whether auto-init is on. */
        fun b(): Boolean = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        /** The one client of this process. */
        @JvmStatic
        fun c(): FirebaseMessaging = instance
    }
}
