package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Which calls to fetch from the call history; a field left null (or 0, or empty) does not filter.
 */
public class CallEventQuery extends EventQuery {
	/** a part of a remote user's address or name */
	public String remoteUserPattern;
	/**
	 * Null does not filter. True keeps only calls with a recording, and false keeps only calls
	 * without one.
	 */
	public Boolean withRecording;
	public Boolean withRecordingProtected;
	/** bits of the results wanted, see CallEvent.RESULT_* */
	public int resultMask;
	public Timestamp newerThan;

	public CallEventQuery() {
		// The event type is fixed so this query only ever selects calls.
		eventType = CallEvent.class;
	}
}
