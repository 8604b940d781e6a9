package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * This holds one page of events, so totalCount can be larger than events.length.
 */
public class EventFetchResult {
	/** the page of matching events */
	public final Event[] events;
	/** the count of all matching events */
	public final int totalCount;

	public EventFetchResult(Event[] events, int totalCount) {
		this.events = events;
		this.totalCount = totalCount;
	}
}
