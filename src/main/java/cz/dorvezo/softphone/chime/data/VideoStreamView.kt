package cz.dorvezo.softphone.chime.data

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import cz.dorvezo.gui.softphone.databinding.ChimeVideoItemTileBinding

/** Shows the video of the tile it is bound to (see [cz.dorvezo.softphone.chime.controller.MeetingViewBinder]). */
class VideoStreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Inflating with attachToRoot true makes the tile layout this frame's child, and renderView is
     * the video surface inside that layout.
     */
    val renderView: DefaultVideoRenderView =
        ChimeVideoItemTileBinding.inflate(LayoutInflater.from(context), this, true).videoTile

    /** the tile shown, while bound */
    var boundTile: VideoCollectionTile? = null
}
