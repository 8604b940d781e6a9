package cz.dorvezo.libsoftphone.event.history;

/**
 * The events a change touched; {@link #many} when too many to list.
 */
public class ChangedEvents {
	/**
	 * This starts empty rather than null, so a result naming no events iterates as nothing.
	 */
	public long[] eventIds = new long[0];
	public boolean many;
}
