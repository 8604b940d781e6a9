package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * Which page of the matching events to fetch.
 */
public class EventPaging {
	/**
	 * Any order value other than ORDER_ASCENDING gives newest first.
	 */
	public static final int ORDER_ASCENDING = 0;
	public static final int ORDER_DESCENDING = 1;

	/** 0: no limit */
	public int limit;
	/**
	 * This many matching events are skipped, so with limit 20 an offset of 40 starts at the 41st.
	 */
	public int offset;
	/** newest first unless {@link #ORDER_ASCENDING} */
	public int order = ORDER_DESCENDING;
	/** only events older than this one */
	public Event before;
	/** only events newer than this one */
	public Event after;
}
