package cz.dorvezo.libsoftphone.internal.location;

import cz.dorvezo.ali.JNI;

/**
 * A location: latitude and longitude in degrees, accuracy in metres.
 */
@JNI
public class LocationData extends LocationUpdate {
	/**
	 * The fields are final and marked for native access. The constructor checks no ranges.
	 */
	@JNI
	public final double latitude;
	@JNI
	public final double longitude;
	@JNI
	public final float accuracy;

	public LocationData(double latitude, double longitude, float accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}
}
