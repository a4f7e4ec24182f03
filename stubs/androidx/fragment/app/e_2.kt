// Stand-in for androidx.fragment's internal animation effect (its shrunk, internal name can't be reached from
// here): only the members this code reads.
package androidx.fragment.app

/**
 * An animation effect, with [c] holding the operation it belongs to in [Info.b].
 */
class e_2(@JvmField val c: Info) {
    /** The animation info of an effect. */
    class Info(@JvmField val b: d0_2)
}
