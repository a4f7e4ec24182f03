// Stand-in for a media player's analytics collector (outside code that can't be had here): only the member this
// code reads.
package analytics

/**
 * Collects playback events; [state] tracks the player's queue of media periods.
 */
class ProjectSession(val state: SessionState)
