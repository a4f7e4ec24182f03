// Stand-in for a Tasks-style asynchronous result (outside library code that can't be had here): only what this
// code uses.
package taskutil

import java.util.concurrent.CountDownLatch

/**
 * A result that is set once and can be waited for.
 */
class Task<T> {
    internal val done = CountDownLatch(1)
    @Volatile
    internal var result: T? = null

    /** Sets the result and wakes the waiters. */
    fun setResult(value: T) {
        result = value
        done.countDown()
    }
}
