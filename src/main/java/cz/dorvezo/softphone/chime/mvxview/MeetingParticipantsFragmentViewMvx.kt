/*
 * View contract of the participant list: the controller pushes the roster with refreshData, and
 * the view reports mute-all, cancel and per-attendee actions keyed by attendee id.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.RosterAttendee

interface MeetingParticipantsFragmentViewMvx : ObservableViewMvx<MeetingParticipantsFragmentViewMvx.Listener> {
    interface Listener {
        fun onCancelClicked()
        fun onMuteAllClicked()
        fun onMicClicked(attendeeId: String)
        fun onVideoClicked(attendeeId: String)
        fun onKickAttendeeClicked(attendeeId: String)
        fun onMakeModeratorClicked(attendeeId: String)
        fun onRevokeModeratorClicked(attendeeId: String)
    }

    fun refreshData(attendees: Collection<RosterAttendee>)
}
