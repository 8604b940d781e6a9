package cz.dorvezo.libsoftphone.event.history;

/**
 * Which streams to fetch; a field left null does not filter.
 */
public class StreamQuery {
	/**
	 * This is the fixed key of the stream holding the calls, exposed through
	 * legacyCallHistoryStreamKey.
	 */
	private static final String LEGACY_CALL_HISTORY = "callHistory";

	public String[] withStreamKeys;
	public String[] withoutStreamKeys;

	/**
	 * @return the key of the stream that holds the calls
	 */
	public static String legacyCallHistoryStreamKey() {
		return LEGACY_CALL_HISTORY;
	}
}
