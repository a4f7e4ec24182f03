// Stand-in for a media player (outside code that can't be had here): only the members this code uses.
package analytics

/**
 * A player over a timeline of period ids, at [currentPeriodIndex].
 */
class SessionPlayer(val periods: List<Any?>, val currentPeriodIndex: Int) {
    /** A copy of the current timeline. */
    fun snapshot(): List<Any?> = ArrayList(periods)
}
