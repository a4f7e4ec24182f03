package results

/**
 * Reply channel of one method call from the app side; exactly one of these is called per call.
 */
interface MethodResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}
