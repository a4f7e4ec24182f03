// Stand-in for androidx.fragment's internal special-effects operation (its shrunk, internal name can't be reached
// from here): only the member this code calls.
package androidx.fragment.app

/**
 * A fragment operation with effects still running.
 */
class d0_2 {
    val effects = ArrayList<e_2>()

    /** Marks [effect] as finished. */
    fun c(effect: e_2) {
        effects.remove(effect)
    }
}
