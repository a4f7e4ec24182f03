// Stand-in for kotlinx-coroutines' private ThreadState (the thread-context bookkeeping of a
// coroutine, which can't be reached from outside the library): the code only casts to it.
package contextstate

/** The saved thread-context values of one coroutine resumption. */
class ThreadState
