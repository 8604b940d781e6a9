package cz.dorvezo.libsoftphone.telecom;

import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.Optional;

/**
 * A system service that the device may lack.
 */
public class SystemFeature<T> {
	/**
	 * Null when the device lacks the feature. It is set once, so the answer of isAvailable() never
	 * changes for this object.
	 */
	private final T mService;

	protected SystemFeature(T service) {
		mService = service;
	}

	public boolean isAvailable() {
		return mService != null;
	}

	/**
	 * @return the service
	 * @throws IllegalStateException when the device lacks it
	 */
	public T require() {
		if (mService == null)
			throw new IllegalStateException("The system feature is not available");
		return mService;
	}

	/**
	 * Empty when the device lacks the feature. Callers that can do without the service use this
	 * instead of require().
	 */
	public Optional<T> optional() {
		return Optional.ofNullable(mService);
	}

	public static class Telecom extends SystemFeature<TelecomManager> {
		public Telecom(TelecomManager service) {
			super(service);
		}
	}

	public static class Telephony extends SystemFeature<TelephonyManager> {
		public Telephony(TelephonyManager service) {
			super(service);
		}
	}
}
