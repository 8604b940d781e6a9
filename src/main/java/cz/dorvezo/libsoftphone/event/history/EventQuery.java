package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * Which events to fetch; a field left null (or 0) does not filter.
 */
public class EventQuery {
	public Long[] eventIds;
	public Class<? extends Event> eventType;
	public String streamKey;
	/** bits of the directions wanted: 1 incoming, 2 outgoing */
	public int directionMask;
	/**
	 * Null takes hidden and shown events alike.
	 */
	public Boolean hidden;
}
