// Stand-in for a messaging plugin's intent listener (outside code that can't be had here): only the member this code
// calls.
package intents

import android.content.Intent

/**
 * Handles an intent delivered to the app.
 */
fun interface IntentHandler {
    fun handle(intent: Intent)
}
