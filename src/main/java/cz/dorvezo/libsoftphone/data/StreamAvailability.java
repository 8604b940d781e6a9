package cz.dorvezo.libsoftphone.data;

/**
 * Which ways the video stream of a call is available.
 */
public class StreamAvailability extends Call.AvailableVideo {

	/**
	 * Same two flags as Call.AvailableVideo, under another type.
	 */
	public StreamAvailability(boolean incoming, boolean outgoing) {
		super(incoming, outgoing);
	}
}
