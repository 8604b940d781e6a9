/*
 * Defines how a meeting screen's view and its controller talk to each other. The controller pushes
 * state in through the update methods: mic, audio route, recording, lock menus, unread chat count,
 * attendees and active speaker. The view reports user actions back through the Listener callbacks.
 * ActiveSpeakerData groups the active, previous, pinned and self attendees into one value for
 * updateActiveSpeakerView.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.interfaces.ContextMenuListener
import cz.dorvezo.softphone.chime.utils.ViewType

interface MeetingActivityViewMvx : ObservableViewMvx<MeetingActivityViewMvx.Listener> {

    fun progressDialog(show: Boolean)

    fun updateMicIcon(muted: Boolean)

    fun updateAudioRouteText(routeText: String)

    fun updateRecordingState(enabled: Boolean)

    fun onVideoStarted(videoStarted: Boolean)

    /**
     * startAnimation defaults to false, so a caller that passes only startedByMe gets no
     * animation.
     */
    fun updateRecordingStartedByMe(startedByMe: Boolean, startAnimation: Boolean = false)

    /**
     * @param moderator indicates whether current user is moderator or not.
     * @param locked indicates state of lock i.e, true if locked else false.
     */
    fun updateLockMeetingMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean = false)

    /**
     * Updates lock menu state for screen share
     */
    fun updateLockScreenSharingMenu(moderator: Boolean, locked: Boolean, serverResponse: Boolean = false)

    fun updateUnreadChatMessagesCount(count: Int)

    fun updateAttendeeVideos()

    fun refreshAttendees(attendees: Collection<RosterAttendee>)

    fun updateActiveSpeakerView(activeSpeakerData: ActiveSpeakerData)

    fun updateAttendee(attendee: RosterAttendee)

    val currentViewType: ViewType

    fun shouldHideContextMenu(): Boolean

    fun enableVoiceFocusMenu(enabled: Boolean)

    companion object {
        const val VIEW_TYPE = "view_type"
    }


    interface Listener : ContextMenuListener {

        fun onMicClicked()

        fun onSwitchAudioClicked()

        fun onVideoClicked()

        fun onScreenShareClick()

        fun onEndMeetingClicked()

        fun onInfoClicked()

        fun onChatClicked()

        fun onSwitchCameraClicked()

        fun onGroupClicked()

        fun onShareMeetingClicked()

        fun onRecordMeetingClicked()

        fun onLockMeetingClicked()

        fun onUnlockMeetingClicked()

        fun onLockScreenSharingClicked()

        fun onUnlockScreenSharingClicked()

        fun onEnableVoiceFocusClicked()

        fun onAttendeesViewTypeChanged()

        /**
         * The Int scroll state is passed through unchanged together with the view type that
         * scrolled.
         */
        fun onAttendeesScrollState(viewType: ViewType, newState: Int)

        fun onUpdateScreenOrientation(landscape: Boolean)

    }

    /**
     * The three speaker roles are nullable and may be absent, but the self attendee is always
     * required.
     */
    class ActiveSpeakerData(
            val activeSpeaker: RosterAttendee?,
            val previousSpeaker: RosterAttendee?,
            val pinnedAttendee: RosterAttendee?,
            selfAttendee: RosterAttendee
    ) {
        /**
         * This field is private and nothing in the class reassigns it, so selAttendee always
         * returns the constructor's value.
         */
        private var selfAttendee: RosterAttendee = selfAttendee
        val selAttendee: RosterAttendee
            get() = selfAttendee

        /**
         * Each has-check is true only when its field is non-null; for example, a null
         * pinnedAttendee makes hasPinnedAttendee() false.
         */
        fun hasActiveSpeaker(): Boolean = activeSpeaker != null
        fun hasPreviousSpeaker(): Boolean = previousSpeaker != null
        fun hasPinnedAttendee(): Boolean = pinnedAttendee != null
    }
}
