package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits until the next of the events starts or ends, then updates the upcoming events. */
internal class ChimeHomePresenterScheduleUpcomingEventsUpdateClosure(
    private val events: List<ChimeCalendarEvent>,
    private val presenter: ChimeHomePresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val now = System.currentTimeMillis()
        // Starts and ends both count, and times at or before now are dropped. If none remain,
        // nothing is scheduled.
        val next = events.flatMap { listOf(it.eventStartDate.time, it.eventEndDate.time) }
            .filter { it > now }
            .minOrNull() ?: return
        // For example, one event starting in 5 s and ending in 65 s means a 5 s wait.
        delay(next - now)
        presenter.updateUpcomingEvents()
    }
}
