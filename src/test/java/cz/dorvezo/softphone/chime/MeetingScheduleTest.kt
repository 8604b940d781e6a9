package cz.dorvezo.softphone.chime

import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.MeetingsBackend
import cz.dorvezo.softphone.chime.ChimeTestApp.idle
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Scheduling a meeting into the device's Google calendar, and the home of the conferencing tab
 * reading it back as upcoming.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/softphone/chime/ChimeTestManifest.xml")
class MeetingScheduleTest {

    @Before
    fun startApp() {
        ChimeTestApp.start()
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
        RuntimeEnvironment.getApplication().contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Alice")
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "alice@example.com")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google")
        })
    }

    @After
    fun clear() = MeetingsBackend.clear()

    @Test
    fun scheduledMeetingIsWrittenToTheCalendarAndShowsAsUpcoming() {
        var room: ChimeMeetingRoom? = null
        ChimeMeetingHandler.getInstance().getPersonalMeeting { personal, _ -> room = personal }
        idle()
        val schedule = Robolectric.buildActivity(
            MeetingScheduleActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MeetingScheduleActivity::class.java)
                .putExtra(MeetingScheduleActivity.EXTRA_SELECTED_ROOM, room)
        ).setup().get()
        val start = Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000)
        schedule.findViewById<ChimeEditText>(R.id.event_start_date_view).setText(getStringDateClient(start, "MMMM dd, yyyy / HH:mm"))
        schedule.findViewById<View>(R.id.next_button).performClick()
        idle()
        schedule.findViewById<ChimeEditText>(R.id.event_title_edit).setText("Planning")
        schedule.findViewById<View>(R.id.next_button).performClick()
        idle()
        assertEquals(View.VISIBLE, schedule.findViewById<View>(R.id.chime_schedule_meeting_complete_layout).visibility)

        val host = ChimeTestApp.host()
        val upcoming = host.findViewById<RecyclerView>(R.id.upcoming_meetings_view)
        assertEquals(1, upcoming.adapter!!.itemCount)
        assertEquals(
            "Planning",
            upcoming.getChildAt(0).findViewById<android.widget.TextView>(R.id.title_view).text.toString()
        )
    }
}
