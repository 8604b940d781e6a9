/*
 * Sets out what the Chime settings view must support: showing and reading back the user's cloud
 * details, choosing a calendar, listing calendars to sign in to, and a loading state. Listeners
 * are told about taps on calendar selection and on a calendar's sign-in entry.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar

interface ChimeSettingsFragmentViewMvx : ObservableViewMvx<ChimeSettingsFragmentViewMvx.Listener> {

    fun displayUserData(data: CloudUserData)

    fun getSelectedData(): CloudUserData

    fun setCalendarSelected(calendar: ChimeCalendar)

    /**
     * Pending defaults to false, so callers that only change whether selection is enabled do not
     * show progress.
     */
    fun updateCalendarSelectDisplay(enable: Boolean, pending: Boolean = false)

    fun showCalendarsToSingIn(calendars: Collection<CalendarSingInData>)

    fun showLoadingData(loading: Boolean)

    class CloudUserData(
        val cloudUserName: String,
        val cloudUserId: String,
        val userDisplayName: String,
        val calendar: ChimeCalendar?,
        val isJoinAsMuted: Boolean
    )

    class CalendarSingInData(val calendarType: CalendarType, val isSignedIn: Boolean)

    interface Listener {
        fun onCalendarSelectClicked()
        fun onCalendarSingInClicked(data: CalendarSingInData)
    }
}
