package cz.dorvezo.libsoftphone.internal.location;

import cz.dorvezo.ali.JNI;

/**
 * What the location updates tell: a {@link LocationData}, or {@link Unknown} when the location
 * could not be had.
 */
@JNI
public class LocationUpdate {

	/**
	 * The location is not known.
	 */
	@JNI
	public static class Unknown extends LocationUpdate {
	}
}
