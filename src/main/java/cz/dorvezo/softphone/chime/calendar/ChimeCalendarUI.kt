package cz.dorvezo.softphone.chime.calendar

import cz.dorvezo.softphone.chime.calendar.data.CalendarType

/** Whether a calendar app can take over scheduling an event. */
interface ChimeCalendarUI {
    /**
     * True when an app on the device can take the event for that calendar type.
     */
    fun isUIAvailable(type: CalendarType): Boolean
}
