/*
 * Puts the Google and Office 365 device calendar providers behind one calendar interface. Both
 * providers write their sign-in state into one shared live state object, and isSignedIn reads the
 * states back from it. Calendar and event queries run in coroutines on the main dispatcher and
 * deliver results through callbacks. Event queries pass a selection whose placeholders are filled
 * with epoch-millisecond strings. The states are read again on creation, on each resume and after
 * sign-in changes, and the providers are released when the owner is destroyed.
 */
package cz.dorvezo.softphone.chime.calendar

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderInterface
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.calendar.providers.ChimeCalendarContract.Events
import cz.dorvezo.softphone.chime.calendar.providers.DeviceCalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.GoogleCalendarProvider
import cz.dorvezo.softphone.chime.calendar.providers.Office365CalendarProvider
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.util.InternalLiveData
import cz.dorvezo.util.Permissions
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The user's calendars: those of Google and of Office 365 accounts. Follows a lifecycle owner: the
 * sign-in states are read again whenever it resumes.
 */
class ChimeCalendarProviders private constructor(owner: LifecycleOwner) : ChimeCalendarProvider, ChimeCalendarUI,
    DefaultLifecycleObserver {

    /** An event to schedule in a calendar. */
    data class ScheduleEventData(val calendar: ChimeCalendar, val event: ChimeCalendarEvent)

    /**
     * Main-dispatcher scope, so getUserCalendars calls its callback on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Exposed read-only as calendarsInfo; each provider writes only its own entry, keyed by its
     * calendar type.
     */
    private val states = InternalLiveData(CalendarsStateInfo())
    private val context = AndroidUtil.getApplicationContext()

    /**
     * findProvider returns the first provider of a type, so each type appears once here.
     */
    val calendarProviders: Collection<CalendarProviderInterface> = listOf(
        GoogleCalendarProvider(context, states),
        Office365CalendarProvider(context, states)
    )

    override val calendarsInfo: LiveData<CalendarsStateInfo>
        get() = states

    /**
     * States are read before the observer is added; if the owner is already resumed, adding the
     * observer delivers onResume at once, so they are read a second time.
     */
    init {
        refreshStates()
        owner.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) = refreshStates()

    /**
     * Release drops each provider's scheduled-event callbacks.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        calendarProviders.forEach { it.release() }
    }

    /**
     * Every provider in the list is cast to DeviceCalendarProvider; both listed classes extend it,
     * but a provider of any other kind added to the list would throw ClassCastException here.
     */
    private fun refreshStates() = calendarProviders.forEach { (it as DeviceCalendarProvider).refreshState() }

    fun findProvider(type: CalendarType): CalendarProviderInterface? = calendarProviders.firstOrNull { it.calendarType == type }

    /**
     * Both Sync and LoggedIn count as signed in; with no value yet, or no entry for the type, the
     * answer is false.
     */
    override fun isSignedIn(type: CalendarType): Boolean =
        calendarsInfo.value?.states?.get(type)?.let { it != cz.dorvezo.softphone.chime.calendar.data.ProviderState.LoggedOut } ?: false

    /** Google: the calendar permissions; Office 365: the Office 365 sign-in, which the engine opens at its sign-in address. */
    override fun signInCalendar(type: CalendarType) {
        // For Google, signing in means only the calendar permission, and the states are read again
        // in the request's callback. Types other than Google and Office 365 do nothing.
        when (type) {
            CalendarType.GOOGLE -> Permissions.CALENDAR.request { refreshStates() }
            CalendarType.OFFICE_365 -> {
                // The flag is set before the contacts engine is asked to check the Office 365
                // source.
                SoftphoneGuiContext.instance().office365AskForLogin.set(true)
                Instance.Contacts.ensureValidState(ContactSource.OFFICE365)
            }
            else -> {}
        }
    }

    override fun signOutCalendar(type: CalendarType) {
        // Emptying the authorization code makes Office365CalendarProvider.isSignedIn false, so the
        // refresh below reports LoggedOut. Google has no sign-out here: its state follows the
        // permission alone.
        if (type == CalendarType.OFFICE_365) {
            SoftphoneGuiContext.instance().office365AuthorizationCode.set("")
        }
        refreshStates()
    }

    /** The calendars of the signed-in providers. */
    override fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit) {
        scope.launch {
            val calendars = mutableListOf<ChimeCalendar>()
            // Providers without calendar access or not signed in are skipped; each remaining one
            // is asked for all its calendars with an empty selection and no arguments. With none
            // left, the callback gets an empty list.
            calendarProviders.filter { it.hasAccess() && isSignedIn(it.calendarType) }.forEach {
                calendars.addAll(it.queryCalendars("", emptyArray()))
            }
            callback(calendars)
        }
    }

    /**
     * Takes the first calendar whose owner account equals the given one, or null. Every call
     * queries all calendars again.
     */
    override fun findCalendar(account: String, callback: (ChimeCalendar?) -> Unit) =
        getUserCalendars { calendars -> callback(calendars.firstOrNull { it.ownerAccount == account }) }

    override fun getUIInterface(): ChimeCalendarUI = this

    /**
     * False when no provider of that type exists.
     */
    override fun isUIAvailable(type: CalendarType): Boolean = findProvider(type)?.hasUI() == true

    /**
     * Matches events whose start lies in the range, with both ends inclusive.
     */
    override fun getEventsWithinDates(
        ownerAccount: String?,
        dateStart: Date,
        dateEnd: Date,
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) = queryEvents(ownerAccount, callback, "${Events.DTSTART} >= ? AND ${Events.DTSTART} <= ?", dateStart, dateEnd)

    /** The events that end shortly before [dateStart] or start shortly after [dateEnd]. */
    override fun getCloseTogetherEvents(
        dateStart: Date,
        dateEnd: Date,
        toleranceMillis: Long,
        callback: (List<ChimeCalendarEvent>) -> Unit
    ) = queryEvents(
        null, callback,
        "( ${Events.DTEND} >= ? AND ${Events.DTEND} <= ? ) OR ( ${Events.DTSTART} >= ? AND ${Events.DTSTART} <= ? )",
        Date(dateStart.time - toleranceMillis), dateStart, dateEnd, Date(dateEnd.time + toleranceMillis)
    )

    override fun getCurrentlyRunningEvents(ownerAccount: String?, callback: (List<ChimeCalendarEvent>) -> Unit) {
        // One instant fills both placeholders, so an event that ends exactly now still counts as
        // running.
        val now = Date()
        queryEvents(ownerAccount, callback, "${Events.DTSTART} <= ? AND ${Events.DTEND} >= ?", now, now)
    }

    /**
     * The overlap is strict, and the arguments go in placeholder order (dateEnd first). For a
     * 10:00–11:00 range, an event from 9:30 to 10:30 matches, but one from 11:00 to 12:00 does
     * not, since its start is not before 11:00.
     */
    override fun getOverlapEvents(dateStart: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit) =
        queryEvents(null, callback, "${Events.DTSTART} < ? AND ${Events.DTEND} > ?", dateEnd, dateStart)

    private fun queryEvents(ownerAccount: String?, callback: (List<ChimeCalendarEvent>) -> Unit, selection: String, vararg dates: Date) {
        // Each date becomes its epoch-millisecond string, in the order given, one per placeholder.
        // For close-together events with dateStart at 10:00 and a tolerance of 15 minutes, the
        // first two arguments are the millis of 9:45 and 10:00.
        val args = dates.map { it.time.toString() }.toTypedArray()
        // Each call launches its own coroutine on the main scope, which runs the query closure
        // with the selection and arguments.
        scope.launch(block = ChimeCalendarProvidersQueryEventsClosure(ownerAccount, this, callback, selection, args))
    }

    companion object {
        /**
         * The constructor is private, so this is how an instance is made; each call creates a new
         * one that observes the given owner.
         */
        fun createProviderInterface(owner: LifecycleOwner): ChimeCalendarProvider = ChimeCalendarProviders(owner)
    }
}
