package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;

import java.util.Collections;

/**
 * Tells from the hardware what kind of device this is.
 */
public interface HardwareDeviceDetector {

	enum DeviceType {
		Phone,
		Tablet
	}

	enum DetectionResult {
		Detected,
		PossiblyDetected,
		NotDetected;

		/**
		 * @return whether the result is not a guess
		 */
		public boolean areWeCertain() {
			// Detected and NotDetected are both certain; only PossiblyDetected is a guess.
			return this != PossiblyDetected;
		}
	}

	/**
	 * @return a detector of this device, by its screen; no devices are known by their descriptors
	 */
	static HardwareDeviceDetector create(Context context) {
		// Collections::emptyMap serves as the KnownDeviceTypeProvider and gives an empty map on
		// each call.
		return new HardwareDeviceDetectorImpl(Collections::emptyMap, DeviceMetricsProvider.of(context),
				HardwareDeviceDescriptor.forThisDevice());
	}

	DetectionResult detectDevice(DeviceType type);
}
