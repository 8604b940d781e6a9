/*
 * View contract of the scheduling activity: the controller switches it between the schedule step,
 * the confirmation step, success, a loading state and a list of conflicting events, and hears
 * completion or a request to open the event in the calendar.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData

interface MeetingScheduleActivityViewMvx : ObservableViewMvx<MeetingScheduleActivityViewMvx.Listener> {
    interface Listener {
        fun onCompleteClicked()
        fun onShowEventInCalendarClicked()
    }

    fun showMeetingSchedule(data: ChimeScheduleMeetingData)
    fun showMeetingConfirmation(data: ChimeScheduleMeetingData)
    fun showSuccess()
    fun showLoading(loading: Boolean)
    fun showConflicts(conflicts: List<ChimeCalendarEvent>, closeTogether: List<ChimeCalendarEvent>)
}
