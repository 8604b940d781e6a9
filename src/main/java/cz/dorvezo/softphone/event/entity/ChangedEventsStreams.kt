/*
 * Pairs the changed events and changed streams of one notification so they can be merged together.
 */
package cz.dorvezo.softphone.event.entity

import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams

data class ChangedEventsStreams(
    val events: ChangedEvents,
    val streams: ChangedStreams
)
