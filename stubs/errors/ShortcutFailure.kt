// Stand-in for the quick-actions plugin's error type (outside code that can't be had here): only what this code
// passes.
package errors

/**
 * A failure with a code, a message and optional details, sent back to the caller.
 */
class ShortcutFailure(val code: String, message: String?, val details: Any?) : Throwable(message)
