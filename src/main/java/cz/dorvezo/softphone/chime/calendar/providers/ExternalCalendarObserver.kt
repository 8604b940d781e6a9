package cz.dorvezo.softphone.chime.calendar.providers

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ProviderState

/**
 * Defines a generic interface for external (from the Native-side) calendars observation
 */
interface ExternalCalendarObserver {
    /**
     * Supported calendar type
     */
    val calendarType: CalendarType

    /**
     * A calendar event was received.
     *
     * Note: it is triggered by the Native-side
     * @param provider a supported calendar provider as a string
     * @param update a newly received calendar events update
     */
    @JNI
    fun onEventsUpdated(provider: String, update: CalendarEventsUpdate) {
        // The native side calls every observer with a provider name; only the observer whose
        // calendarType matches forwards the update.
        if (this.calendarType == CalendarType.from(provider)) {
            this.onEventsUpdated(update)
        }
    }

    /**
     * A calendar state has changed.
     *
     * Note: it is triggered by the Native-side
     * @param provider a supported calendar provider as a string
     * @param state a new calendar state
     */
    @JNI
    fun onStateChanged(provider: String, state: ProviderState) {
        // As with updates, state changes for other provider types are dropped.
        if (this.calendarType == CalendarType.from(provider)) {
            this.onStateChanged(state)
        }
    }

    /**
     * Triggered when new calendar events are available
     * @param update a list of events wrapped with [CalendarEventsUpdate]
     */
    fun onEventsUpdated(update: CalendarEventsUpdate)

    /**
     * Triggered when a calendar state is changed.
     *
     * @param state newly switched calendar state, [ProviderState]
     */
    fun onStateChanged(state: ProviderState)
}
