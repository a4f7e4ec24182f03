// Stand-in for media3 (a media player library that can't be had here): only the members this code calls.
package androidx.media3.exoplayer.rtsp

import sources.MediaSourceBase

/** RTSP media source; only its factory is used. */
class RtspMediaSource {
    /** Builds RTSP media sources, which open their own connections. */
    class Factory : MediaSourceBase()
}
