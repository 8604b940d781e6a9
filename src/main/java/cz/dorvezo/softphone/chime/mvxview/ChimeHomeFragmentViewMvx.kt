/*
 * Home screen contract. Its listener hears join, create, schedule and personal-meeting actions and
 * taps on an upcoming meeting; joining here takes the id as text. The view is given upcoming
 * meetings, whether scheduling is enabled, and notice of a join.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

interface ChimeHomeFragmentViewMvx : ObservableViewMvx<ChimeHomeFragmentViewMvx.Listener> {
    interface Listener {
        fun onJoinMeetingClicked(meetingId: String)
        fun onCreateMeetingSetupClicked()
        fun onMeetingScheduleClicked()
        fun onPersonalMeetingClicked()
        fun onSharePersonalMeetingClicked()
        fun onUpcomingMeetingInfoClicked(event: ChimeCalendarEvent)
    }

    fun showUpcomingMeetings(meetings: List<ChimeCalendarEvent>)
    fun enableScheduleMeeting(enable: Boolean)
    fun onMeetingJoined()
}
