/*
 * Describes control of a Bluetooth voice link: starting, stopping, interrupting and restoring the
 * Bluetooth route, plus event callbacks. Static helpers check the Bluetooth permission for the SDK
 * level and test whether a headset profile is connected. create builds the BluetoothSCO
 * implementation only when that permission is held.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;

interface BluetoothAPI {
	/**
	 * Thrown by create when the Bluetooth permission is missing.
	 */
	class BluetoothUnavailableException extends Exception {

	}

	/**
	 * Every callback defaults to doing nothing, so receivers override only the events they need.
	 */
	interface BluetoothEventReceiver {
		default void onBluetoothHeadsetConnected() {
		}

		default void onBluetoothHeadsetDisconnected() {
		}

		default void onAudioRouteStarted() {
		}

		default void onAudioRouteStopped() {
		}
	}

	static boolean hasBluetoothPermission() {
		// Android 12 and later check BLUETOOTH_CONNECT; earlier versions check BLUETOOTH.
		return AndroidUtil.checkPermission(
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						? Manifest.permission.BLUETOOTH_CONNECT
						: Manifest.permission.BLUETOOTH
		);
	}

	static boolean isBluetoothHeadsetAvailable() {
		if (!hasBluetoothPermission()) {
			return false;
		}

		// Checks whether a Bluetooth headset is connected
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without a Bluetooth adapter counts as having no headset connected.
		return bluetoothAdapter != null && BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
	}

	/**
	 * Callers must handle BluetoothUnavailableException, which is thrown instead of building an
	 * implementation when the permission is missing.
	 */
	static BluetoothAPI create(BluetoothSCO.Listener listener) throws BluetoothUnavailableException {
		if (!hasBluetoothPermission()) {
			throw new BluetoothUnavailableException();
		}

		return new BluetoothSCO(listener);
	}

	void tearDown();

	void interruptBluetoothRoute();

	void restoreBluetoothRoute();

	void registerReceiver(BluetoothEventReceiver receiver);

	boolean isBluetoothRouteInterrupted();

	void startBluetoothRoute();

	void stopBluetoothRoute();

	boolean isBluetoothRouteStarted();

	boolean hasOnlyBluetoothWatch();
}
