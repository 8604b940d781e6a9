/*
 * View contract of an upcoming meeting's details: it shows a calendar event and reports share and
 * cancel taps.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

interface UpcomingMeetingInfoViewMvx : ObservableViewMvx<UpcomingMeetingInfoViewMvx.Listener> {
    interface Listener {
        fun onShareMeetingInfoClicked()
        fun onCancelClicked()
    }

    fun showEventInfo(event: ChimeCalendarEvent)
}
