package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.Json;

/**
 * Receives the call log that a server keeps for the account.
 */
public interface CallLogCallback {
	/**
	 * @param entries the calls, newest first, each with "type" ("placed", "received" or "missed"), "name",
	 * "number" and "time" (milliseconds); null when the log could not be fetched
	 */
	void onCallLogReceived(Json.Dict[] entries);
}
