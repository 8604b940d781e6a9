/*
 * Declares the contract for a calendar source, covering sign-in state per CalendarType, calendar
 * lookup and event queries over date ranges, with results delivered through callbacks.
 * calendarsInfo exposes provider state as LiveData so observers can react to changes. The two
 * suspend members wrap the callback forms of getUserCalendars and findCalendar with
 * suspendCoroutine, so coroutine callers can await the same result instead of passing a lambda.
 */
package cz.dorvezo.softphone.chime.calendar

import androidx.lifecycle.LiveData
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface ChimeCalendarProvider {

    val calendarsInfo: LiveData<CalendarsStateInfo>

    fun isSignedIn(type: CalendarType): Boolean

    @Suppress("unused")
    fun signOutCalendar(type: CalendarType)

    fun signInCalendar(type: CalendarType)

    /**
     * Suspends until the callback form delivers its list. Implementations must call the callback
     * exactly once: a second resume throws IllegalStateException, and no call leaves the caller
     * suspended forever.
     */
    suspend fun getUserCalendars() = suspendCoroutine { cont: Continuation<List<ChimeCalendar>> ->
        getUserCalendars { calendars ->
            cont.resume(calendars)
        }
    }

    fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit)

    /**
     * Uses the same bridging as getUserCalendars, and a null passed to the callback is returned to
     * the caller unchanged.
     */
    suspend fun findCalendar(account: String) = suspendCoroutine { cont: Continuation<ChimeCalendar?> ->
        findCalendar(account) { calendar ->
            cont.resume(calendar)
        }
    }

    fun findCalendar(account: String, callback: (ChimeCalendar?) -> Unit)

    fun getUIInterface(): ChimeCalendarUI?

    fun getEventsWithinDates(ownerAccount: String? = null,
                             dateStart: Date,
                             dateEnd: Date,
                             callback: (List<ChimeCalendarEvent>) -> Unit)

    /**
     * Takes no owner account, unlike the neighbouring queries, and toleranceMillis is the allowed
     * gap in milliseconds.
     */
    fun getCloseTogetherEvents(dateStart: Date, dateEnd: Date, toleranceMillis: Long, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getCurrentlyRunningEvents(ownerAccount: String? = null, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun getOverlapEvents(dateStart: Date, dateEnd: Date, callback: (List<ChimeCalendarEvent>) -> Unit)
}
