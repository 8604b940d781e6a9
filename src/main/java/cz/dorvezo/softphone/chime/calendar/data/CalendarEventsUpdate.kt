package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/** Events of an external calendar that changed. */
data class CalendarEventsUpdate @JNI constructor(val events: List<ChimeCalendarEvent>)
