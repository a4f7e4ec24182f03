// Stand-in for a media player's timeline period (outside code that can't be had here): this code only passes it.
package periods

/**
 * Scratch period filled during timeline lookups.
 */
class PeriodInfo
