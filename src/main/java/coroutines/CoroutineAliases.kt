package coroutines

/** The coroutine dispatcher type of kotlinx-coroutines. */
typealias CoroutineDispatcher = kotlinx.coroutines.CoroutineDispatcher

/** The executor-backed coroutine dispatcher type of kotlinx-coroutines. */
typealias ExecutorCoroutineDispatcher = kotlinx.coroutines.ExecutorCoroutineDispatcher

/** A context element that sets thread state while a coroutine runs, whatever its state type. */
typealias ThreadContextElement = kotlinx.coroutines.ThreadContextElement<*>
