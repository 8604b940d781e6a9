package cz.dorvezo.libsoftphone.internal.location;

import cz.dorvezo.ali.JNI;

/**
 * The state of the location updates.
 */
@JNI
public enum LocationStatus {
	Stopped,
	Starting,
	Started,
	Error
}
