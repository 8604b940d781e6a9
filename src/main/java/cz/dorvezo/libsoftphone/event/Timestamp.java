/*
 * Wraps a millisecond count so SDK events can be made from the clock or a Date, turned back into
 * either, and ordered or compared by that count alone.
 */
package cz.dorvezo.libsoftphone.event;

import java.util.Date;

/**
 * A point in time of the SDK's events, in milliseconds since the epoch.
 */
public class Timestamp implements Comparable<Timestamp> {
	private final long mMilliseconds;

	public Timestamp(long milliseconds) {
		mMilliseconds = milliseconds;
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static Timestamp fromDate(Date date) {
		return new Timestamp(date.getTime());
	}

	public Date toDate() {
		return new Date(mMilliseconds);
	}

	public long toMilliseconds() {
		return mMilliseconds;
	}

	/** The same as {@link #toMilliseconds()}. */
	public long getValue() {
		return mMilliseconds;
	}

	@Override
	public int compareTo(Timestamp other) {
		// Long.compare avoids the overflow that subtracting two far-apart millisecond counts could
		// give.
		return Long.compare(mMilliseconds, other.mMilliseconds);
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when the counts match, which agrees with compareTo and hashCode.
		return o instanceof Timestamp && ((Timestamp) o).mMilliseconds == mMilliseconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mMilliseconds);
	}
}
