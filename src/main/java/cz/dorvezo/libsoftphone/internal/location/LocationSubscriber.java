package cz.dorvezo.libsoftphone.internal.location;

import cz.dorvezo.ali.JNI;

/**
 * The native side's subscriber of location updates: how often and what for it wants them.
 */
@JNI
public interface LocationSubscriber {
	/**
	 * The value is boxed and may be null.
	 */
	@JNI
	Integer getUpdateIntervalSeconds();

	@JNI
	LocationUseCase getUseCase();

	@JNI
	void onLocationUpdate(LocationUpdate update);
}
