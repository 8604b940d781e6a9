/*
 * Groups message events by their stream key in a map of lists. Events are added under the key they
 * report themselves and removed by a key the caller passes.
 */
package cz.dorvezo.softphone.message.handler;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages being processed (sent, or saved as drafts), by stream.
 */
public class ProcessingInfo {
    private final Map<String, List<MessageEvent>> mEvents = new HashMap<>();

    public boolean hasEvents(String streamKey) {
        final List<MessageEvent> events = mEvents.get(streamKey);
        return events != null && !events.isEmpty();
    }

    void addEvent(MessageEvent event) {
        mEvents.computeIfAbsent(event.getStreamKey(), key -> new ArrayList<>()).add(event);
    }

    void removeEvent(String streamKey, MessageEvent event) {
        final List<MessageEvent> events = mEvents.get(streamKey);
        // Drops the key once its last event goes, so the map never keeps an empty list. An unknown
        // key or event changes nothing.
        if (events != null && events.remove(event) && events.isEmpty())
            mEvents.remove(streamKey);
    }

    void removeEvents(String streamKey) {
        mEvents.remove(streamKey);
    }
}
