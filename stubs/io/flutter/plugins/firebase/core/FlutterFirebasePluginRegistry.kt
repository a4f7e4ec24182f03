// Stand-in for the Firebase core plugin registry (a cloud service that can't be had here): only the member this code
// calls.
package io.flutter.plugins.firebase.core

import firebaseapp.FirebaseAppData
import taskutil.Task

/**
 * Collects the constants that registered plugins give for an app.
 */
object FlutterFirebasePluginRegistry {
    /** A task with the constants of every registered plugin; none registers here, so the map is empty. */
    fun getPluginConstantsForFirebaseApp(app: FirebaseAppData): Task<Map<String, Any?>> {
        val task = Task<Map<String, Any?>>()
        task.setResult(HashMap())
        return task
    }
}
