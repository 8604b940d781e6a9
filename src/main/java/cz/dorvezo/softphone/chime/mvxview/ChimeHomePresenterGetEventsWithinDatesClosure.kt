/*
 * Adapts a callback that delivers calendar events between two dates to a suspended coroutine,
 * resuming it with that list as received.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ChimeHomePresenterGetEventsWithinDatesClosure(
    private val cont: Continuation<List<ChimeCalendarEvent>>
) : (List<ChimeCalendarEvent>) -> Unit {
    override fun invoke(events: List<ChimeCalendarEvent>) = cont.resume(events)
}
