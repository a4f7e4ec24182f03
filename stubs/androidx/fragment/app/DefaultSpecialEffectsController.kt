// Stand-in for androidx.fragment's default special-effects controller (its classes are internal to that library and
// can't be reached from here): only the members this code reads.
package androidx.fragment.app

/**
 * Animates fragment operations.
 */
class DefaultSpecialEffectsController {
    /**
     * An animation effect, with [animationInfo] holding the operation it belongs to.
     */
    class AnimationEffect(@JvmField val animationInfo: AnimationInfo)

    /** The animation info of an effect. */
    class AnimationInfo(@JvmField val operation: SpecialEffectsController.Operation)
}
