// Stand-in for androidx.fragment's special-effects controller (its classes are internal to that library and can't be
// reached from here): only the member this code calls.
package androidx.fragment.app

/**
 * Runs the effects of fragment operations.
 */
class SpecialEffectsController {
    /**
     * A fragment operation with effects still running.
     */
    class Operation {
        val effects = ArrayList<DefaultSpecialEffectsController.AnimationEffect>()

        /** Marks [effect] as finished. */
        fun completeEffect(effect: DefaultSpecialEffectsController.AnimationEffect) {
            effects.remove(effect)
        }
    }
}
