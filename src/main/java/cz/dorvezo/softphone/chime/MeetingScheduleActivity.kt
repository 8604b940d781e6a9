/*
 * Holds one ChimeScheduleMeetingData that the two steps fill in and hand back. Each step callback
 * copies only the fields that step owns into data and shows the other step, so moving between
 * steps keeps what was entered. Confirming asks the calendar providers for overlapping and close
 * events inside a coroutine, then either schedules at once or shows the conflicts; from there the
 * user can schedule anyway or review them in the calendar. Scheduling resolves the stored
 * calendar, builds the event with a generated join description and passes it to that calendar's
 * provider. Success is reported through viewMvx.showSuccess by both the native UI launcher and
 * each provider's onEventScheduled callback.
 */
package cz.dorvezo.softphone.chime

import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders.ScheduleEventData
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.ChimeCalendarContract
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.fragment.ChimeScheduleConflictsDialog
import cz.dorvezo.softphone.chime.fragment.MeetingConfirmFragment
import cz.dorvezo.softphone.chime.fragment.MeetingScheduleFragment
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleActivityViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleActivityViewMvxImpl
import cz.dorvezo.softphone.chime.utils.getMeetingLink
import cz.dorvezo.util.ToastUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * Schedules a meeting in a room as an event of the user's calendar: step 1 the room, start and
 * duration, step 2 title and description; events that overlap or come close are shown first.
 */
class MeetingScheduleActivity : Activity(), MeetingScheduleActivityViewMvx.Listener,
    MeetingScheduleFragment.MeetingScheduleInterface, MeetingConfirmFragment.MeetingConfirmInterface,
    ChimeScheduleConflictsDialog.DialogInterface {

    private lateinit var viewMvx: MeetingScheduleActivityViewMvx
    private lateinit var calendarProviders: ChimeCalendarProviders
    private lateinit var scheduleWithNativeUI: ActivityResultLauncher<ScheduleEventData>
    /**
     * The fields filled so far. The room comes from the intent, but saved state, when present,
     * replaces all of data, room included.
     */
    private var data = ChimeScheduleMeetingData()
    /**
     * The calendar that was last scheduled into or looked up for review; showInCalendar reads it.
     */
    private var calendar: ChimeCalendar? = null

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        viewMvx = MeetingScheduleActivityViewMvxImpl(layoutInflater, savedState, null, supportFragmentManager)
        viewMvx.registerListener(this)
        setContentView(viewMvx.rootView)
        calendarProviders = ChimeCalendarProviders.createProviderInterface(this) as ChimeCalendarProviders
        // Registered on every provider, so a direct write reports success the same way the native
        // UI result does.
        calendarProviders.calendarProviders.forEach { provider -> provider.onEventScheduled { viewMvx.showSuccess() } }
        // Registered during onCreate, as AndroidX requires. Whatever the native calendar screen
        // returns, the callback shows success.
        scheduleWithNativeUI = registerForActivityResult(
            ChimeCalendarContract.ScheduleEventWithNativeUIContract { calendarProviders.findProvider(it)!! }
        ) { viewMvx.showSuccess() }
        intent.getParcelableExtra<ChimeMeetingRoom>(EXTRA_SELECTED_ROOM)?.let { data.room = it }
        savedState?.getParcelable<ChimeScheduleMeetingData>(STATE_DATA)?.let { data = it }
        // Only a fresh start shows step 1 here. After recreation, the saved state is handed to the
        // view object instead.
        if (savedState == null) {
            viewMvx.showMeetingSchedule(data)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_DATA, data)
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
    }

    override fun onScheduleMeetingCancel() = finish()

    override fun onScheduleMeetingCompleted(data: ChimeScheduleMeetingData) {
        // Step 1 owns the room and dates. A title and description already in data survive, for
        // example after coming back from step 2.
        this.data = this.data.copy(room = data.room, eventStartDate = data.eventStartDate, eventEndDate = data.eventEndDate)
        viewMvx.showMeetingConfirmation(this.data)
    }

    override fun onConfirmMeetingCancel(data: ChimeScheduleMeetingData) {
        // Keeps what was typed in step 2 while step 1 is shown again, so it reappears on the next
        // confirmation.
        this.data = this.data.copy(eventTitle = data.eventTitle, userDescription = data.userDescription)
        viewMvx.showMeetingSchedule(this.data)
    }

    /** Looks for events in the way before scheduling. */
    override fun onScheduleMeetingConfirmed(data: ChimeScheduleMeetingData) {
        this.data = this.data.copy(eventTitle = data.eventTitle, userDescription = data.userDescription)
        // Without both dates, confirming does nothing.
        val start = this.data.eventStartDate ?: return
        val end = this.data.eventEndDate ?: return
        lifecycleScope.launch {
            // The callback queries are wrapped as suspensions, so the two run one after the other
            // before the decision. The close-together query gets a window of CLOSE_TOGETHER_MS.
            val overlapping = suspendCoroutine { cont -> calendarProviders.getOverlapEvents(start, end) { cont.resume(it) } }
            val closeTogether = suspendCoroutine { cont ->
                calendarProviders.getCloseTogetherEvents(start, end, CLOSE_TOGETHER_MS) { cont.resume(it) }
            }
            // The meeting is scheduled without asking only when both lists are empty.
            if (overlapping.isEmpty() && closeTogether.isEmpty()) {
                schedule()
            } else {
                viewMvx.showConflicts(overlapping, closeTogether)
            }
        }
    }

    override fun onConfirmClicked() = schedule()

    override fun onReviewConflictsClicked() {
        lifecycleScope.launch {
            // The calendar is looked up on demand when conflicts are reviewed before anything was
            // scheduled.
            if (calendar == null) calendar = getStoredCalendar()
            showInCalendar()
        }
    }

    override fun onCompleteClicked() = finish()

    override fun onShowEventInCalendarClicked() {
        showInCalendar()
        finish()
    }

    private fun showInCalendar() {
        // Nothing opens without a calendar type or start date, or when there is no provider or
        // intent for them.
        val type = calendar?.calendarType ?: return
        val date = data.eventStartDate ?: return
        calendarProviders.findProvider(type)?.getCalendarIntent(date)?.let { startActivity(it) }
    }

    /**
     * Writes the event into the chosen calendar: through the calendar app when there is one,
     * else directly.
     */
    private fun schedule() {
        // Scheduling needs a room; without one this method does nothing.
        val room = data.room ?: return
        lifecycleScope.launch {
            val target = getStoredCalendar()
            if (target == null) {
                ToastUtil.longToast(R.string.chime_meeting_schedule_no_calendar)
                return@launch
            }
            // Remembered so that showInCalendar opens the calendar that received the event.
            calendar = target
            val event = ChimeCalendarEvent(
                calendarId = target.id,
                ownerAccount = target.ownerAccount ?: "",
                title = data.eventTitle,
                description = getEventDescription(room, data.userDescription),
                eventStartDate = data.eventStartDate!!,
                eventEndDate = data.eventEndDate!!
            )
            // If no provider handles the calendar type, scheduling ends without a message.
            val provider = calendarProviders.findProvider(target.calendarType) ?: return@launch
            // hasUI chooses between the calendar's own screen, whose result arrives at the
            // launcher, and a direct write by the provider.
            if (provider.hasUI()) {
                scheduleWithNativeUI.launch(ScheduleEventData(target, event))
            } else {
                provider.onScheduleEvent(event)
            }
        }
    }

    /** The calendar chosen in the settings, else the first one (which becomes the chosen one). */
    private suspend fun getStoredCalendar(): ChimeCalendar? {
        val preferences = getSharedPreferences("calendar", Context.MODE_PRIVATE)
        // The stored key is resolved to a calendar. A key that no provider recognises falls
        // through to the first user calendar.
        val stored = preferences.getString("calendar_key", null)?.let { calendarProviders.findCalendar(it) }
        // The fallback calendar's owner account is stored under calendar_key, so it is the one
        // looked up next time.
        return stored ?: calendarProviders.getUserCalendars().firstOrNull()?.also {
            preferences.edit().putString("calendar_key", it.ownerAccount).apply()
        }
    }

    /** The user's description, then how to join: the delimiter "Id:" with the room's id and link. */
    private fun getEventDescription(room: ChimeMeetingRoom, userDescription: String): String {
        // For room id 42 with no password and a blank description, the result is "Id: 42", a
        // newline, then the meeting link.
        val join = StringBuilder("Id: ").append(room.id).append('\n').append(room.getMeetingLink())
        if (room.password.isNotEmpty()) {
            join.append('\n').append(getString(R.string.chime_meeting_share_password, room.password))
        }
        // A non-blank description comes first, separated from the join text by an empty line.
        return if (userDescription.isBlank()) join.toString() else "$userDescription\n\n$join"
    }

    companion object {
        const val EXTRA_SELECTED_ROOM = "selected_room"
        /**
         * 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
         */
        private const val CLOSE_TOGETHER_MS = 15 * 60 * 1000L
        /** the room, dates and texts chosen so far */
        private const val STATE_DATA = "data"
    }
}
