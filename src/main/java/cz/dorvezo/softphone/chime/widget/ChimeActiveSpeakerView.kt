/*
 * Shows one of three displays for a meeting: an attendee panel with the speaker's name and video,
 * an optional floating speaker view supplied from outside, or a screen-share content panel. Each
 * public show method first hides the other two displays through the private update methods and
 * then fills in its own, and clearView hides all three. All video binding goes through
 * updateVideo, which either binds a tile through MeetingViewBinder and makes the view visible, or
 * hides the view and has the binder remove it. The has-video queries read video view visibility,
 * so they reflect whatever the last update calls left.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.transition.Fade
import androidx.transition.TransitionManager

import cz.dorvezo.gui.softphone.databinding.ChimeActiveSpeakerViewLayoutBinding
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.data.VideoStreamView

class ChimeActiveSpeakerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val viewBinding: ChimeActiveSpeakerViewLayoutBinding =
        ChimeActiveSpeakerViewLayoutBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Set only through setFloatingSpeakerView; while it is null, every floating update returns
     * early and hasFloatingSpeakerVideo reports false.
     */
    private var floatingSpeakerView: ChimeFloatingSpeakerView? = null

    /**
     * Clearing must happen before the reference is replaced, so the previous floating view is
     * hidden and its video unbound; doing it after would clear the new view instead.
     */
    fun setFloatingSpeakerView(
        view: ChimeFloatingSpeakerView,
        videoViewBinder: MeetingViewBinder
    ) {
        // Hide the current floating speaker view
        updateFloatingActiveSpeaker(null, videoViewBinder)
        // initialize local floating speaker
        floatingSpeakerView = view
    }

    fun showActiveSpeaker(
        activeSpeaker: RosterAttendee,
        videoViewBinder: MeetingViewBinder
    ) {
        // Hiding the floating and content displays first leaves the attendee panel as the only
        // visible one.
        updateFloatingActiveSpeaker(null, videoViewBinder)
        updateActiveContent(null, videoViewBinder)
        updateAttendeeActiveSpeaker(activeSpeaker, videoViewBinder)
    }

    fun showFloatingActiveSpeaker(
        activeSpeaker: RosterAttendee,
        videoViewBinder: MeetingViewBinder
    ) {

        updateActiveContent(null, videoViewBinder)
        updateAttendeeActiveSpeaker(null, videoViewBinder)
        updateFloatingActiveSpeaker(activeSpeaker, videoViewBinder)
    }

    fun showScreenSharing(
        videoTile: VideoCollectionTile?,
        videoViewBinder: MeetingViewBinder
    ) {

        // A null or non-content tile leaves the content panel hidden too, so this call then clears
        // all three displays.
        updateAttendeeActiveSpeaker(null, videoViewBinder)
        updateFloatingActiveSpeaker(null, videoViewBinder)
        updateActiveContent(videoTile, videoViewBinder)
    }

    fun clearView(videoViewBinder: MeetingViewBinder) {
        updateAttendeeActiveSpeaker(null, videoViewBinder)
        updateFloatingActiveSpeaker(null, videoViewBinder)
        updateActiveContent(null, videoViewBinder)
    }

    /**
     * Reflects only the video view: the attendee panel can be visible with a name while this
     * returns false because no tile was found.
     */
    fun hasActiveSpeakerVideo(): Boolean =
        viewBinding.activeSpeakerVideoAttendeeView.visibility == View.VISIBLE

    fun hasFloatingSpeakerVideo(): Boolean =
        floatingSpeakerView?.getVideoView()?.visibility == View.VISIBLE

    fun hasScreenSharingVideo(): Boolean =
        viewBinding.activeSpeakerVideoContentView.visibility == View.VISIBLE

    private fun updateAttendeeActiveSpeaker(
        activeSpeaker: RosterAttendee?,
        videoViewBinder: MeetingViewBinder
    ) {
        if (activeSpeaker != null) {
            val attendeeId = activeSpeaker.attendeeId
            val attendeeName = activeSpeaker.attendeeName
            viewBinding.speakerNameAttendeeView.text = attendeeName
            viewBinding.activeSpeakerAttendeeView.visibility = View.VISIBLE

            // Handle video view update
            val videoTile = videoViewBinder.findActiveVideo(
                attendeeId,
                MeetingViewBinder.VideoPriority.ATTENDEE
            )

            updateVideo(
                videoTile,
                videoViewBinder,
                viewBinding.activeSpeakerVideoAttendeeView
            )

        } else {
            updateVideo(null, videoViewBinder, viewBinding.activeSpeakerVideoAttendeeView)
            viewBinding.activeSpeakerAttendeeView.visibility = View.GONE
        }
    }

    private fun updateFloatingActiveSpeaker(
        activeSpeaker: RosterAttendee?,
        videoViewBinder: MeetingViewBinder
    ) {
        if (floatingSpeakerView == null) {
            return
        }

        // Starts a 250 ms fade so the visibility changes below are animated; any exception from
        // starting it is ignored and the update still proceeds.
        val fade = Fade()
        fade.duration = 250
        try {
            TransitionManager.beginDelayedTransition(floatingSpeakerView as ViewGroup, fade)
        } catch (e: Exception) { /* do nothing */
        }

        if (activeSpeaker != null) {
            val attendeeId = activeSpeaker.attendeeId
            val attendeeName = activeSpeaker.attendeeName
            // Looked up without an explicit priority, unlike the attendee panel, which asks for
            // ATTENDEE priority.
            val videoTile = videoViewBinder.findActiveVideo(attendeeId)
            floatingSpeakerView!!.setSpeakerName(attendeeName)
            floatingSpeakerView!!.visibility = View.VISIBLE

            // Update view
            floatingSpeakerView!!.showVideoView(videoTile != null)

            updateVideo(videoTile, videoViewBinder, floatingSpeakerView!!.getVideoView())

        } else {
            updateVideo(null, videoViewBinder, floatingSpeakerView!!.getVideoView())

            floatingSpeakerView!!.showVideoView(false)
            floatingSpeakerView!!.visibility = View.GONE
        }
    }

    private fun updateActiveContent(
        videoTile: VideoCollectionTile?,
        videoViewBinder: MeetingViewBinder
    ) {
        // Only tiles flagged isContent are shown here; passing an attendee camera tile hides the
        // content panel just as null does.
        if (videoTile == null || !videoTile.isContent) {
            updateVideo(null, videoViewBinder, viewBinding.activeSpeakerVideoContentView)
            viewBinding.activeSpeakerContentView.visibility = View.GONE
        } else {
            viewBinding.activeSpeakerContentView.visibility = View.VISIBLE
            updateVideo(videoTile, videoViewBinder, viewBinding.activeSpeakerVideoContentView)
        }
    }

    private fun updateVideo(
        videoTile: VideoCollectionTile?,
        videoViewBinder: MeetingViewBinder,
        videoView: VideoStreamView
    ) {

        if (videoTile != null) {
            videoViewBinder.bindView(videoView, videoTile)
            videoView.visibility = View.VISIBLE
        } else {
            videoView.visibility = View.GONE
            // Hiding comes before removal from the binder, so the view is never visible without a
            // bound tile.
            videoViewBinder.removeView(videoView, true)
        }
    }
}
