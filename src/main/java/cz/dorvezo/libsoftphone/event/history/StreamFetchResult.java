/*
 * Carries the streams one stream query fetched, as a single array.
 */
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.EventStream;

public class StreamFetchResult {
	public final EventStream[] streams;

	public StreamFetchResult(EventStream[] streams) {
		this.streams = streams;
	}
}
