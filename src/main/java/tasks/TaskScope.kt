package tasks

/** The coroutine scope a store runs its work in. */
typealias TaskScope = kotlinx.coroutines.CoroutineScope
