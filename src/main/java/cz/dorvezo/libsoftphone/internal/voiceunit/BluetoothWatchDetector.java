package cz.dorvezo.libsoftphone.internal.voiceunit;

/**
 * Tells whether the only Bluetooth audio devices connected are watches, which make poor call
 * routes.
 */
public interface BluetoothWatchDetector {
	/**
	 * True only when Bluetooth audio devices are connected and all are watches.
	 */
	boolean hasOnlyBluetoothWatch();
}
