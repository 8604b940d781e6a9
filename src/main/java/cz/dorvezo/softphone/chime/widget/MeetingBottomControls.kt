/*
 * Builds the meeting's bottom control bar and forwards taps on the mic, video, record, more and
 * end buttons to an optional Listener. The owner pushes state back through the update methods,
 * which swap icons. For recording, they also drive one shared ValueAnimator. It pulses either the
 * record button's background tint or the first layer of the recording indicator. Every recording
 * update stops the current pulse before starting another, because startRecordingAnimation does
 * nothing while an animator already exists.
 */
package cz.dorvezo.softphone.chime.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.drawable.DrawableCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingBottomControlsBinding

class MeetingBottomControls : FrameLayout {
    private val bottomControlsBinding: ChimeMeetingBottomControlsBinding
    /**
     * Shown as the record button's icon while someone else records. Its layer 0 tint is rewritten
     * on every animation frame, so the drawable on screen is the one being animated.
     */
    var recordingIndicator: LayerDrawable? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Passing true attaches the inflated layout to this FrameLayout, so its buttons become
        // this view's children.
        bottomControlsBinding = ChimeMeetingBottomControlsBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

        // Throws ClassCastException if this resource is not a LayerDrawable.
        recordingIndicator = AndroidUtil.getDrawable(R.drawable.ic_record_meeting_indicator) as LayerDrawable

        // Starting icons match updateMicIcon(false) and updateVideoIcon(false); the record icon is
        // the disabled one, but the record button's isEnabled is left as inflated.
        bottomControlsBinding.micButton.icon = AndroidUtil.getDrawable(R.drawable.ic_mic_unmute_chime)
        bottomControlsBinding.videoButton.icon = AndroidUtil.getDrawable(R.drawable.ic_video_off_chime)
        bottomControlsBinding.recordButton.icon = AndroidUtil.getDrawable(R.drawable.ic_record_meeting_disabled)
        bottomControlsBinding.moreButton.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_more)
        bottomControlsBinding.endMeetingButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_end_meeting))
        bottomControlsBinding.endMeetingButton.backgroundTintList = ColorStateList.valueOf(
            AndroidUtil.getColor(
                R.color.chime_end_meeting_bg_color
            )
        )

        // Each tap goes through a private handler that calls the listener only if one is set, so
        // taps before a listener is assigned are dropped.
        bottomControlsBinding.micButton.setOnClickListener { onMicClicked() }
        bottomControlsBinding.videoButton.setOnClickListener { onVideoClicked() }
        bottomControlsBinding.endMeetingButton.setOnClickListener { onEndMeetingClicked() }
        bottomControlsBinding.recordButton.setOnClickListener { onRecordMeetingClicked() }
        bottomControlsBinding.moreButton.setOnClickListener { onMoreClicked(it) }
    }

    interface Listener {
        fun onMicClicked()
        fun onVideoClicked()
        fun onEndMeetingClicked()
        fun onRecordMeetingClicked()
        fun onScreenShareClicked()
        /**
         * Receives the tapped button, so the owner can anchor a popup or menu to it.
         */
        fun onMoreClicked(v : View)
    }

    var listener: Listener? = null

    private fun onMicClicked() {
        listener?.onMicClicked()
    }

    private fun onVideoClicked() {
        listener?.onVideoClicked()
    }

    private fun onEndMeetingClicked() {
        listener?.onEndMeetingClicked()
    }

    private fun onRecordMeetingClicked() {
        listener?.onRecordMeetingClicked()
    }

    private fun onMoreClicked(v: View) {
        listener?.onMoreClicked(v)
    }

    fun updateMicIcon(muted: Boolean) {
        bottomControlsBinding.micButton.icon = if (muted) {
            AndroidUtil.getDrawable(R.drawable.ic_mic_muted_chime)
        } else {
            AndroidUtil.getDrawable(R.drawable.ic_mic_unmute_chime)
        }
    }

    fun updateVideoIcon(videoStarted: Boolean) {
        bottomControlsBinding.videoButton.icon = if (videoStarted) {
            AndroidUtil.getDrawable(R.drawable.ic_video_on_chime)
        } else {
            AndroidUtil.getDrawable(R.drawable.ic_video_off_chime)
        }
    }

    /**
     * Stops any pulse first, which also clears the tint, then sets the enabled state and icon. The
     * final 0 tint is ARGB zero, i.e. fully transparent.
     */
    fun updateRecordingStateEnabled(enabled: Boolean) {
        stopRecordingAnimation()

        bottomControlsBinding.recordButton.isEnabled = enabled
        bottomControlsBinding.recordButton.icon = if (enabled) {
            AndroidUtil.getDrawable(R.drawable.ic_record_meeting_enabled)
        } else {
            AndroidUtil.getDrawable(R.drawable.ic_record_meeting_disabled)
        }

        updateRecordingButtonBg(0)
    }

    /**
     * Three outcomes: started by me without animation gives an enabled button with a solid pressed
     * background; started by me with animation gives a disabled button whose background pulses;
     * not started by me gives a disabled button showing the pulsing indicator on a transparent
     * background.
     */
    fun updateRecordingStartedByMe(startedByMe: Boolean, startAnimation: Boolean) {
        bottomControlsBinding.recordButton.isEnabled = startedByMe
        if (startedByMe) {
            // Overrides the previous line: while the start animation runs the button cannot be
            // tapped again.
            bottomControlsBinding.recordButton.isEnabled = !startAnimation
            stopRecordingAnimation()
            bottomControlsBinding.recordButton.icon =
                AndroidUtil.getDrawable(R.drawable.ic_record_meeting)

            if (!startAnimation) {
                updateRecordingButtonBg(AndroidUtil.getColor(R.color.chime_meeting_recording_pressed_bg_color))
            } else {
                // Fades between the pressed color and transparent over 500 ms each way; with
                // reverse repeat, one full pulse takes 1000 ms and continues until stopped.
                startRecordingAnimation(
                    AndroidUtil.getColor(R.color.chime_meeting_recording_pressed_bg_color),
                    0,
                    500
                ) { color ->
                    updateRecordingButtonBg(color)
                }
            }
        } else if (!startedByMe) {
            stopRecordingAnimation()

            // Tints only layer 0 of the indicator; the other layers keep their own colors.
            val updateDrawable: ((Int) -> Unit) = { color ->
                recordingIndicator?.let { layerDrawable ->
                    DrawableCompat.setTint(layerDrawable.getDrawable(0), color)
                }
            }
            bottomControlsBinding.recordButton.icon = recordingIndicator
            startRecordingAnimation(
                AndroidUtil.getColor(R.color.chime_meeting_recording_indicator_color),
                AndroidUtil.getColor(R.color.chime_meeting_recording_indicator_light_color),
                1000,
                updateDrawable
            )

            // Clears any background left from an earlier pressed state, so only the indicator
            // itself pulses.
            updateRecordingButtonBg(0)
        }
    }

    /**
     * Nulling the state list animator keeps press-state animations from running over the fixed
     * tint.
     */
    private fun updateRecordingButtonBg(color: Int) {
        bottomControlsBinding.recordButton.backgroundTintList = ColorStateList.valueOf(color)
        bottomControlsBinding.recordButton.stateListAnimator = null
    }

    /**
     * Non-null exactly while a pulse is running; only one pulse can exist at a time.
     */
    private var mAnimator: ValueAnimator? = null

    // Pulses back and forth between the two colors until stopped.
    private fun startRecordingAnimation(
        fromColor: Int = 0,
        toColor: Int,
        duration: Long,
        onAnimate: (Int) -> Unit
    ) {
        // If an animator already exists, the call is ignored, including its colors and callback.
        // That is why each caller runs stopRecordingAnimation first.
        if (mAnimator == null) {
            mAnimator = ValueAnimator().apply {
                setIntValues(fromColor, toColor)
                // ArgbEvaluator interpolates each channel separately, so fading to 0 also fades
                // alpha; plain int interpolation between packed colors would pass through
                // unrelated hues.
                setEvaluator(ArgbEvaluator())
                addUpdateListener {
                    val value = it.animatedValue as Int
                    onAnimate(value)
                }
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                this.duration = duration
                start()
            }
        }
    }

    private fun stopRecordingAnimation() {
        mAnimator?.let {
            // end() stops the infinite animator so it no longer calls onAnimate. Nulling it lets
            // the next startRecordingAnimation build a fresh one.
            it.end()
            mAnimator = null
            // Resets only the button background; an indicator layer tinted by a pulse keeps its
            // last color.
            bottomControlsBinding.recordButton.backgroundTintList = ColorStateList.valueOf(0)
            bottomControlsBinding.recordButton.stateListAnimator = null
        }
    }
}
