/*
 * Merges a batch of ChangedEventsStreams notifications into one, combining event ids and stream
 * keys separately. Repeated ids and keys keep the position of their latest occurrence. The newest
 * "many" entry replaces the merged result. Stream key change maps are merged oldest to newest, so
 * a later mapping for the same key overwrites an earlier one.
 */
package cz.dorvezo.softphone.event

import cz.dorvezo.event.BatchEventAggregator
import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams
import cz.dorvezo.softphone.event.entity.ChangedEventsStreams

class ChangedEventsStreamsAggregator : BatchEventAggregator() {

    override val isReady: Boolean = true

    /**
     * An empty batch yields empty id and key arrays with many set to false.
     */
    override fun aggregate(eventList: Collection<ChangedEventsStreams>): ChangedEventsStreams {
        return ChangedEventsStreams(
            events = aggregateEvents(eventList.toList()),
            streams = aggregateStreams(eventList.toList())
        )
    }

    private fun aggregateStreams(eventList: List<ChangedEventsStreams>): ChangedStreams {
        var streams = ChangedStreams()

        val set = LinkedHashSet<String>()

        // Walk newest to oldest so each key keeps the position of its latest occurrence;
        // a "many" entry from the newest side wins outright.
        for (item in eventList.reversed()) {
            // The returned item keeps only its own key changes, not those of other items.
            if (item.streams.many) return item.streams
            // Example: batches [a,b] then [b,c] fill the set as {c,b,a}, which reversed gives
            // [a,b,c]. Throws if streamKeys is null.
            set.addAll(item.streams.streamKeys!!.reversed())
        }
        streams.streamKeys = set.reversed().toTypedArray()

        // Map plus builds a new map each time, with the right side winning on duplicate keys.
        var emptyStreamKeyChanges: Map<String, String> = HashMap()
        for (item in eventList) {
            emptyStreamKeyChanges = emptyStreamKeyChanges + item.streams.streamKeyChanges!!
        }
        streams.streamKeyChanges = emptyStreamKeyChanges
        streams.many = false

        return streams
    }

    private fun aggregateEvents(eventList: List<ChangedEventsStreams>): ChangedEvents {
        var events = ChangedEvents()

        val set = LinkedHashSet<Long>()

        // Same newest-first de-duplication as for stream keys.
        for (item in eventList.reversed()) {
            if (item.events.many) return item.events
            set.addAll(item.events.eventIds.reversed())
        }

        events.eventIds = set.reversed().toLongArray()
        events.many = false

        return events
    }
}
