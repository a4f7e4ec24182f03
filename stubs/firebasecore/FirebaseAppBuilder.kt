// Stand-in for Firebase's core plugin app-description message (a cloud service that can't be had here): only the
// members this code sets.
package firebasecore

/**
 * The description of an app sent back to the caller.
 */
class FirebaseAppBuilder {
    var name: String? = null
    var options: Map<String, String?>? = null
    var isAutomaticDataCollectionEnabled: Boolean? = null
    var pluginConstants: Map<Any?, Any?>? = null
}
