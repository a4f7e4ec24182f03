package app.args

import calls.CallRequest
import results.MethodResult

object ArgumentReader {
    /**
     * Returns the argument under [key]. A missing one throws, which the dispatch turns into the
     * call's error reply.
     */
    fun getRequired(call: CallRequest, callName: String, result: MethodResult, resultName: String, key: String): Any? =
        call.argument(key) ?: throw IllegalArgumentException("Missing required argument: $key")
}
