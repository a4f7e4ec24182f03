// Stand-in for a media player's analytics queue tracker (outside code that can't be had here): only the members this
// code reads.
package analytics

import queue.SessionController

/**
 * The player being watched and the controller of its queue.
 */
class SessionState(val player: SessionPlayer, val controller: SessionController)
