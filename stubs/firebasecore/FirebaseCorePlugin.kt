// Stand-in for Firebase's core plugin (a cloud service that can't be had here): only the member this code calls.
package firebasecore

import firebaseapp.AppOptions

/**
 * Converts app data to its message form.
 */
object FirebaseCorePlugin {
    /** The options as a message map. */
    fun toPigeonOptions(options: AppOptions): Map<String, String?> =
        mapOf("apiKey" to options.apiKey, "appId" to options.appId, "projectId" to options.projectId)
}
