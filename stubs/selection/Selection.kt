// Stand-in for a media player's media-period id (outside code that can't be had here): only the member used here.
package selection

/**
 * Identifies a media period by the uid of its period in the timeline.
 */
class Selection(val periodUid: Any?)
