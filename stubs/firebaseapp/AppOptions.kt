// Stand-in for Firebase's app options (a cloud service that can't be had here): only the members this code reads.
package firebaseapp

/**
 * The keys that identify an app to the service.
 */
class AppOptions(val apiKey: String, val appId: String, val projectId: String?)
