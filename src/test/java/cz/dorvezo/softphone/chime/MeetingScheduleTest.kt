/*
 * Checks scheduling meetings in the personal room into the device calendar, and reading them back
 * as upcoming on the conferencing tab's home. Before each test, a calendar content provider is
 * registered and given one calendar row. One test walks the two steps of the schedule screen
 * twice, recreating it between the steps, then compares the titles listed under upcoming. The
 * other test checks the address the calendar sign-in screen is started with, built from a
 * preference. The meetings backend is cleared after every test.
 */
package cz.dorvezo.softphone.chime

import android.content.ContentValues
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.MeetingsBackend
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.softphone.contact.auth.Office365AuthActivity
import cz.dorvezo.softphone.contact.auth.SourceAuthActivity
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Scheduling meetings in the personal room into the device's Google calendar, and the home of the
 * conferencing tab reading them back as upcoming.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingScheduleTest {

    @Before
    fun deviceCalendar() {
        // Registers TestCalendarProvider under CalendarContract.AUTHORITY, so the app's calendar
        // queries and inserts through the content resolver reach it.
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
        // A single calendar of account type "com.google". The settings test counts on this account
        // already being present, so the list offers only the other source to sign in to.
        AppStart.app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Alice")
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "alice@example.com")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google")
        })
    }

    @After
    fun clear() = MeetingsBackend.clear()

    @Test
    fun scheduledMeetingsAreWrittenToTheCalendarAndShowAsUpcoming() {
        val tab = Conferencing.open()
        val navigation = tab.find<BottomNavigationView>(R.id.navigation_view)
        // Two meetings, starting two and three hours from now. Their titles should therefore come
        // back in this order as upcoming.
        for ((hours, title) in listOf(2 to "Planning", 3 to "Review")) {
            // The meetings list is selected again on each pass, because the previous pass left the
            // schedule screen on top.
            navigation.selectedItemId = R.id.meetings
            idle()
            // the personal room comes first
            tab.find<RecyclerView>(R.id.meetings_view).getChildAt(0).findViewById<View>(R.id.schedule_meeting_view).performClick()
            var schedule = AppStart.follow() as MeetingScheduleActivity
            // Offset in Int arithmetic before it is added to the Long time. For 3 hours that is
            // 3*60*60*1000 = 10,800,000 ms, well inside Int.
            val start = Date(System.currentTimeMillis() + hours * 60 * 60 * 1000)
            // The start is typed as text in the pattern given here, which is the form the date
            // field is expected to accept.
            schedule.findViewById<ChimeEditText>(R.id.event_start_date_view).setText(getStringDateClient(start, "MMMM dd, yyyy / HH:mm"))
            schedule.findViewById<View>(R.id.next_button).performClick()
            idle()
            // a turn on the second step keeps the room and the dates of the first
            schedule = AppStart.recreate(schedule) as MeetingScheduleActivity
            schedule.findViewById<ChimeEditText>(R.id.event_title_edit).setText(title)
            schedule.findViewById<View>(R.id.next_button).performClick()
            idle()
            // The second "next" leads to the completion layout. Confirming it must finish the
            // schedule screen.
            assertEquals(View.VISIBLE, schedule.findViewById<View>(R.id.chime_schedule_meeting_complete_layout).visibility)
            schedule.findViewById<View>(R.id.confirm_button).performClick()
            assertTrue(schedule.isFinishing)
        }

        navigation.selectedItemId = R.id.home
        idle()
        val upcoming = tab.find<RecyclerView>(R.id.upcoming_meetings_view)
        // Only the laid-out rows of the upcoming list are read. Both meetings must be among them,
        // in start order.
        assertEquals(listOf("Planning", "Review"), (0 until upcoming.childCount).map {
            upcoming.getChildAt(it).findViewById<TextView>(R.id.title_view).text.toString()
        })
    }

    @Test
    fun office365CalendarSignInOpensTheSignInAtTheAddressOfTheSetting() {
        val tab = Conferencing.open()
        // Sets the preference the sign-in screen takes its address from, before the settings page
        // is opened.
        Instance.preferences.Key<String>("office365SignInUrl").set("http://127.0.0.1/authorize")
        tab.find<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.settings
        idle()
        // the Google calendar is there already; Office 365 is to sign in to
        tab.find<RecyclerView>(R.id.calendar_accounts_view).getChildAt(0).performClick()
        val signIn = AppStart.follow() as Office365AuthActivity
        // The expected extra is the preference's address with a redirect_uri query parameter
        // appended, its value percent-encoded.
        assertEquals("http://127.0.0.1/authorize?redirect_uri=msauth%3A%2F%2Foffice365",
            signIn.intent.getStringExtra(SourceAuthActivity.EXTRA_URL_TO_LOAD))
        // The sign-in screen stays open, waiting for the user.
        assertFalse(signIn.isFinishing)
    }
}
