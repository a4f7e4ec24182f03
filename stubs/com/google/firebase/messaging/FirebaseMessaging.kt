// Stand-in for Firebase Messaging (a cloud service that can't be had here): only the members this code calls.
package com.google.firebase.messaging

/**
 * The messaging client, holding the auto-init flag.
 */
class FirebaseMessaging private constructor() {
    /** Whether the client starts by itself; on unless turned off. */
    @Volatile
    var isAutoInitEnabled = true

    companion object {
        private val instance = FirebaseMessaging()

        /** The one client of this process. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
