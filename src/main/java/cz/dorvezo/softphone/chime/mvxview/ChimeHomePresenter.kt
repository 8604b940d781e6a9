package cz.dorvezo.softphone.chime.mvxview

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProvider
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarUI
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.util.InternalLiveData
import cz.dorvezo.util.ToastUtil

import java.util.Calendar
import java.util.Date

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChimeHomePresenter(owner: LifecycleOwner) :
    BaseObservablePresenterMvx<ChimeHomePresenter.Listener>() {

    interface Listener

    private var upcomingEventsUpdateJob: Job? = null
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)
    private val meetingHandler = ChimeMeetingHandler.getInstance()

    /**
     * We set upcomingEventsTolerance to 24 hours (24 x 60 x 60 seconds, since each second is
     * equal to 1000 milliseconds), this will be used to determine the maximum available time range
     * from which upcoming calendar events will be retrieved.
     */
    private val upcomingEventsTolerance = 24 * 60 * 60 * 1000L
    private val upcomingEvents = InternalLiveData<MutableList<ChimeCalendarEvent>>(ArrayList())
    private val scheduleUpdateEventsObserver = Observer<MutableList<ChimeCalendarEvent>> {
        scheduleUpcomingEventsUpdate()
    }
    private val updateEventsObserver = Observer<CalendarsStateInfo> {
        updateUpcomingEvents()
    }
    private val preferences: SharedPreferences = AndroidUtil.getApplicationContext()
        .getSharedPreferences("calendar", Context.MODE_PRIVATE)
    private var calendarProvider: ChimeCalendarProvider? = null

    init {
        updateLifecycleOwner(owner)
    }


    override fun updateLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        // The provider is assigned before the base class takes the owner, because the lifecycle
        // callbacks dereference it with !!.
        calendarProvider = ChimeCalendarProviders.createProviderInterface(lifecycleOwner)
        super.updateLifecycleOwner(lifecycleOwner)
    }

    override fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                // observeForever is not tied to any lifecycle, so both observers must be removed
                // in ON_DESTROY or they outlive the presenter.
                upcomingEvents.observeForever(scheduleUpdateEventsObserver)
                calendarProvider!!.calendarsInfo.observeForever(updateEventsObserver)
            }

            Lifecycle.Event.ON_RESUME -> {
                // Refreshes the list every time the screen resumes, in addition to refreshes
                // driven by calendar state changes.
                updateUpcomingEvents()
            }

            Lifecycle.Event.ON_DESTROY -> {
                upcomingEvents.removeObserver(scheduleUpdateEventsObserver)
                calendarProvider!!.calendarsInfo.removeObserver(updateEventsObserver)
                // Stops a pending scheduled update so it cannot run after the owner is destroyed.
                upcomingEventsUpdateJob?.cancel()
            }

            else -> {
                // No action is required for other lifecycle events
            }
        }
    }


    /**
     * Returns an empty string rather than null when nothing has been saved yet.
     */
    private fun getStoredCalendarAccount(): String? = preferences.getString("calendar_key", "")


    suspend fun getStoredCalendar(): ChimeCalendar? {
        val account = getStoredCalendarAccount()
        var calendar = account?.let { calendarProvider!!.findCalendar(it) }
        if (calendar != null) {
            return calendar
        } else {
            // Used when no calendar matches the stored key. Falls back to the first user calendar
            // and saves its account for later lookups.
            calendar = calendarProvider!!.getUserCalendars().firstOrNull()
            preferences.edit {
                // ownerAccount is null when the user has no calendars. Writing null through
                // putString removes the key, and later fetches then skip.
                putString("calendar_key", calendar?.ownerAccount)
            }
            return calendar
        }
    }

    fun getCalendarsInfo(): LiveData<CalendarsStateInfo> {
        return calendarProvider!!.calendarsInfo
    }

    fun getCalendarUI(): ChimeCalendarUI {
        return calendarProvider!!.getUIInterface()!!
    }

    /**
     * This function stops the already scheduled updating work for the upcoming events
     * and, if there are any upcoming events, schedules a new update for them.
     */
    private fun scheduleUpcomingEventsUpdate() {
        // Only one scheduled update exists at a time. Each change to the list replaces the
        // previous job, and an empty list leaves no job.
        upcomingEventsUpdateJob?.cancel()
        // The value is never null because the live data is created with an empty ArrayList and
        // updated in place.
        if (upcomingEvents.value!!.isEmpty()) return
        val eventList = upcomingEvents.value!!
        upcomingEventsUpdateJob =
            mainDispatcher.launch(block = ChimeHomePresenterScheduleUpcomingEventsUpdateClosure(eventList, this))
    }

    /**
     * The function 'updateUpcomingEvents' fetches the upcoming events, filters them based on
     * their relevance, and then updates the value of the `upcomingEvents` data with the new list of events.
     */
    internal fun updateUpcomingEvents() {
        fetchUpcomingEvents { events ->
            upcomingEvents.updateValue { eventList ->
                eventList.clear()
                // The list is cleared and refilled in place, keeping only events for which
                // isMeetingEvent() is true.
                eventList.addAll(filterEvents(events))
            }
        }
    }


    /**
     * This function fetches upcoming calendar events and invokes a callback with the
     * list of events to be fetched.
     *
     * It combines both future events and currently running events.
     */
    private fun fetchUpcomingEvents(callback: (List<ChimeCalendarEvent>) -> Unit) {
        // Runs on the main dispatcher. The two provider queries below suspend one after the other,
        // so the callback sees both results.
        mainDispatcher.launch {
            val storedCalendarAccount = getStoredCalendarAccount()
            // With no stored calendar key, the coroutine returns without invoking the callback, so
            // upcomingEvents keeps its previous list.
            if (storedCalendarAccount.isNullOrEmpty()) return@launch
            val currentTime = Calendar.getInstance().time
            // Avoid duplicate entries by using a set.
            val calendarEventSet = linkedSetOf<ChimeCalendarEvent>()
            // The window spans 24 hours from now. For example, a fetch at 09:00 covers events
            // starting up to 09:00 the next day (now + 86,400,000 ms).
            val upcomingEventsUpperLimit = Date(currentTime.time + upcomingEventsTolerance)
            val eventsWithinDates: List<ChimeCalendarEvent> = getEventsWithinDates(storedCalendarAccount,
                            currentTime, upcomingEventsUpperLimit)
            calendarEventSet.addAll(eventsWithinDates)
            val currentlyRunningEvents: List<ChimeCalendarEvent> =
                            getCurrentlyRunningEvents(storedCalendarAccount)
            calendarEventSet.addAll(currentlyRunningEvents)
            val upcomingEventResponseList: List<ChimeCalendarEvent> = calendarEventSet.toMutableList()
            callback(upcomingEventResponseList)
        }
    }

    /**
     * This function retrieves calendar events that are within the specified date range by using the `calendarProvider`
     *
     * @param account The optional account associated with the events. Defaults to null.
     * @param dateStart The start date of the date range.
     * @param dateEnd The end date of the date range.
     * @return A list of ChimeCalendarEvent objects that fall within the specified date range.
     */
    private suspend fun getEventsWithinDates(
        account: String? = null,
        dateStart: Date, dateEnd: Date
    ): List<ChimeCalendarEvent> =
        suspendCoroutine { continuation ->
            calendarProvider!!.getEventsWithinDates(account, dateStart, dateEnd,
                ChimeHomePresenterGetEventsWithinDatesClosure(continuation))
        }

    /**
     * This function retrieves the currently running events associated with an optional account
     * using the `calendarProvider`
     *
     * @param account The account associated with the events. Defaults to null.
     * @return A list of ChimeCalendarEvent objects representing the currently running events.
     */
    private suspend fun getCurrentlyRunningEvents(account: String? = null): List<ChimeCalendarEvent> =
        suspendCoroutine { continuation ->
            calendarProvider!!.getCurrentlyRunningEvents(account,
                ChimeHomePresenterGetCurrentlyRunningEventsClosure(continuation))
        }

    /**
     * This function filters a list of ChimeCalendarEvent objects based on whether they are meeting events or not.
     *
     * @param upcomingEvents The list of upcoming events to filter.
     * @return A filtered list of ChimeCalendarEvent objects that are meeting events.
     */
    private fun filterEvents(
        upcomingEvents: List<ChimeCalendarEvent>,
    ): List<ChimeCalendarEvent> {
        return upcomingEvents.filter { event -> event.isMeetingEvent() }
    }

    /**
     * The function returns the upcoming events as a LiveData object.
     * This allows other components to observe the upcoming events and react to the changes in the dataset
     */
    fun getUpcomingEvents(): LiveData<MutableList<ChimeCalendarEvent>> {
        return upcomingEvents
    }

    /**
     * Gets chime account for logged in user
     */
    fun getAccount(callback: (ChimeAccount, StatusInfo) -> Unit) {
        meetingHandler.getAccount(callback = ChimeHomePresenterGetAccountClosure(callback))
    }

    /**
     * Gets chime personal meeting room
     */
    fun getPersonalMeeting(callback: (ChimeMeetingRoom?, StatusInfo) -> Unit) {
        meetingHandler.getPersonalMeeting(ChimeHomePresenterGetPersonalMeetingClosure(callback))
    }


    /**
     * Gets Chime meeting room
     */
    fun getMeeting(meetingId: Long, callback: (ChimeMeetingRoom, StatusInfo) -> Unit) {
        meetingHandler.getMeeting(meetingId, false, callback)
    }

    /**
     * Creates Chime meeting room
     */
    fun createMeeting(callback: (ChimeMeetingRoom, StatusInfo) -> Unit) {
        // Throws if no conferencing region is set.
        val region = SoftphoneGuiContext.instance().conferencingRegion.get()!!
        val meetingRoom = ChimeMeetingRoom(meetingRegion = region
        )
        // The caller's callback runs first, before the success log or the failure toast.
        meetingHandler.createMeeting(meetingRoom) { response, status ->
            callback(response, status)
            if (status.success) {
                LOG.info(
                    "A user can join this meeting using the Id -->" + response.id
                )
            } else {
                // A non-empty status message is preferred. The generic string is shown only when
                // the message is empty.
                if (status.message.isNotEmpty()) {
                    ToastUtil.longToast(status.message)
                } else {
                    ToastUtil.longToast(R.string.chime_unable_to_process)
                }
            }
        }
    }

    companion object {
        val LOG = Log(ChimeHomePresenter::class.java)
    }
}
