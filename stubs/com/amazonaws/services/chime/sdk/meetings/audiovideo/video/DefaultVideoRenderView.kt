// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/** Shows the frames of the tile it is bound to; the stand-in has no renderer and keeps the last frame. */
open class DefaultVideoRenderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle), VideoRenderView {
    var lastFrame: VideoFrame? = null
        private set

    override fun onVideoFrameReceived(frame: VideoFrame) {
        lastFrame = frame
        postInvalidate()
    }
}
