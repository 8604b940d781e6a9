package cz.dorvezo.libsoftphone.internal.voiceunit;

import androidx.annotation.Nullable;

/**
 * Creates the {@link BluetoothAPI} when Bluetooth can be used and tears it down again.
 */
class BluetoothAPIOwner {
	private BluetoothAPI mBluetoothAPI;

	/**
	 * Creates the API unless there is one.
	 *
	 * @return whether there is one
	 */
	boolean initialize(BluetoothSCO.Listener listener, BluetoothAPI.BluetoothEventReceiver receiver) {
		// A second call keeps the API and does not register the receiver again.
		if (mBluetoothAPI != null)
			return true;
		try {
			mBluetoothAPI = BluetoothAPI.create(listener);
		} catch (BluetoothAPI.BluetoothUnavailableException e) {
			// Unavailable Bluetooth is no error: the caller gets false and goes on without it.
			VoiceUnitManager.LOG.info("Bluetooth is not available");
			return false;
		}
		// Registered only when the API is created here, so once per API.
		mBluetoothAPI.registerReceiver(receiver);
		return true;
	}

	@Nullable
	BluetoothAPI getBluetoothAPI() {
		return mBluetoothAPI;
	}

	void destroy() {
		if (mBluetoothAPI != null) {
			mBluetoothAPI.tearDown();
			// Cleared so that a later initialize creates a new API.
			mBluetoothAPI = null;
		}
	}
}
