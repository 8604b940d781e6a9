package cz.dorvezo.softphone.chime.data

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoFrame
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSink

/**
 * Bound to one video tile of the meeting, it hands the tile's frames to every view showing it.
 */
class VideoStreamBroadcaster : VideoRenderView {
    /**
     * Being a set, a sink added twice still gets each frame once.
     */
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        synchronized(sinks) { sinks.add(sink) }
    }

    fun removeSink(sink: VideoSink) {
        synchronized(sinks) { sinks.remove(sink) }
    }

    fun hasSink(sink: VideoSink) = synchronized(sinks) { sinks.contains(sink) }

    override fun onVideoFrameReceived(frame: VideoFrame) {
        // The sinks are copied under the lock and called outside it, so a sink call never holds
        // the lock.
        synchronized(sinks) { sinks.toList() }.forEach { it.onVideoFrameReceived(frame) }
    }
}
