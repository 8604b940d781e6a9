package cz.dorvezo.libsoftphone.internal.voiceunit;

/**
 * Asks the {@link BluetoothAPI}, when there is one, about watches.
 */
class BluetoothWatchDetectorBluetoothAPI implements BluetoothWatchDetector {
	private final BluetoothAPIOwner mOwner;

	BluetoothWatchDetectorBluetoothAPI(BluetoothAPIOwner owner) {
		mOwner = owner;
	}

	@Override
	public boolean hasOnlyBluetoothWatch() {
		final BluetoothAPI api = mOwner.getBluetoothAPI();
		// Without an API, before initialize or after destroy, the answer is false.
		return api != null && api.hasOnlyBluetoothWatch();
	}
}
