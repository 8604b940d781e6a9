/*
 * Floating tile for a meeting speaker, inflated into this FrameLayout. Its setters resize the
 * root, set the name label and show or hide the video and name views. getVideoView hands out the
 * inner video view so callers can attach a stream to it.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import cz.dorvezo.gui.softphone.databinding.ChimeFloatingSpeakerViewLayoutBinding
import cz.dorvezo.softphone.chime.data.VideoStreamView

class ChimeFloatingSpeakerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val viewBinding = ChimeFloatingSpeakerViewLayoutBinding.inflate(LayoutInflater.from(context), this)

    fun setViewSize(size: Size) {
        // Changes the existing layout params and then reassigns them, because reassignment is what
        // makes the view request a new layout; the root must already have layout params.
        viewBinding.floatingSpeakerRoot.layoutParams = viewBinding.floatingSpeakerRoot.layoutParams.apply {
            width = size.width
            height = size.height
        }
    }

    fun getVideoView(): VideoStreamView {
        return viewBinding.floatingSpeakerVideoView
    }

    fun setSpeakerName(name: String) {
        viewBinding.floatingSpeakerNameView.text = name
    }

    /**
     * The video view and its shadow are always shown or hidden together.
     */
    fun showVideoView(show: Boolean) {
        viewBinding.floatingSpeakerVideoView.visibility = if (show) VISIBLE else GONE
        viewBinding.floatingSpeakerVideoShadow.visibility = if (show) VISIBLE else GONE
    }

    fun showNameView(show: Boolean) {
        viewBinding.floatingSpeakerNameView.visibility = if (show) VISIBLE else GONE
    }
}
