/*
 * A suspending function object that gathers events matching a selection string and its arguments,
 * then hands the combined list to a callback. With no owner account, every registered provider is
 * queried. With one, only the provider found for that account's calendar type is queried, and none
 * is queried if the calendar or provider lookup returns null. Providers without access are
 * skipped, so the callback can receive an empty list.
 */
package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.providers.CalendarProviderInterface
import kotlinx.coroutines.CoroutineScope

internal class ChimeCalendarProvidersQueryEventsClosure(private val ownerAccount: String?,
                                                        private val providers: ChimeCalendarProviders,
                                                        private val callback: (List<ChimeCalendarEvent>) -> Unit,
                                                        private val selection: String,
                                                        private val args: Array<String>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val eventList = mutableListOf<ChimeCalendarEvent>()
        // A set, so a provider listed twice in calendarProviders is queried only once.
        val providersToQueryFrom = mutableSetOf<CalendarProviderInterface>()
        if (ownerAccount == null) {
            providersToQueryFrom.addAll(providers.calendarProviders)
        } else {
            // Only the provider owning the account's calendar is queried, if any
            providers.findCalendar(ownerAccount)?.calendarType?.let { providers.findProvider(it) }?.let { providersToQueryFrom.add(it) }
        }
        providersToQueryFrom.forEach { provider ->
            if (provider.hasAccess()) {
                eventList.addAll(provider.queryEvents(selection, args))
            }
        }
        callback(eventList)
    }
}
