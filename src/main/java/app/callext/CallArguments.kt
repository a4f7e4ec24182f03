package app.callext

import calls.CallRequest

/** A missing or non-boolean argument gives [default]. */
fun getBoolean(call: CallRequest, key: String, default: Boolean): Boolean = call.argument(key) as? Boolean ?: default

/** A missing or non-map argument gives null. */
fun getMap(call: CallRequest, key: String): Map<*, *>? = call.argument(key) as? Map<*, *>
