/*
 * Abstracts one calendar source behind a callback API for listing calendars and events. Suspend
 * wrappers turn those callbacks into return values. Selection strings and arguments are passed to
 * the implementation unchanged.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Intent
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.util.InternalLiveData
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface CalendarProviderInterface {
    val calendarsStateInfo: InternalLiveData<CalendarsStateInfo>

    val calendarType: CalendarType

    fun hasAccess(): Boolean

    /**
     * Query list of calendars
     */
    suspend fun queryCalendars(selection: String, args: Array<String>): List<ChimeCalendar> = suspendCoroutine { continuation ->
        queryCalendars(selection, args) { calendarsList ->
            continuation.resume(calendarsList)
        }
    }

    /**
     * The suspend queryCalendars above wraps this call. Its coroutine stays suspended until the
     * callback runs, and a second invocation makes resume throw IllegalStateException.
     */
    fun queryCalendars(selection: String, args: Array<String>, callback: (List<ChimeCalendar>) -> Unit)

    fun onScheduleEvent(event: ChimeCalendarEvent)

    fun onEventScheduled(callback: (ChimeCalendarEvent) -> Unit)

    /**
     * Indicates whether provider has a UI to choose an event activity
     */
    fun hasUI(): Boolean

    fun getCalendarIntent(date: Date): Intent?

    fun getEventIntent(event: ChimeCalendarEvent): Intent?

    suspend fun queryEvents(selection: String, args: Array<String>): List<ChimeCalendarEvent> = suspendCoroutine { continuation ->
        queryEvents(selection, args) { eventsList ->
            continuation.resume(eventsList)
        }
    }

    /**
     * The suspend queryEvents wrapper depends on this callback firing exactly once, just as
     * queryCalendars does.
     */
    fun queryEvents(selection: String, args: Array<String>, callback: (List<ChimeCalendarEvent>) -> Unit)

    fun release()
}
