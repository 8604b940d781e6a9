package cz.dorvezo.softphone.chime.controller.camera.processors

import androidx.camera.core.ImageProxy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoFrame

/** Turns camera frames into the video frames the meeting sends. */
interface FrameProcessor {
    /**
     * Results come through [callback], which may be handed null instead of a frame.
     */
    fun processFrame(frame: ImageProxy, callback: (VideoFrame?) -> Unit)

    fun destroy()
}
