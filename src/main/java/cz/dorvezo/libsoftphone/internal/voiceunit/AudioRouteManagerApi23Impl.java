/*
 * Reads and sets the call's audio route through the AudioManager and Bluetooth. The current route
 * is derived by priority: a started Bluetooth route, then the speakerphone flag, then a present
 * headset, else the receiver. Setting a route toggles the speakerphone and starts or stops the
 * Bluetooth route. The BluetoothAPI is created lazily through its owner, which the watch detector
 * shares. Bluetooth events are forwarded to the listener as route changes.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

/**
 * Audio route handling for API 23 to 30: the routes come from the audio devices, the speaker is
 * chosen by the speakerphone flag, Bluetooth by the SCO route.
 */
public class AudioRouteManagerApi23Impl extends AudioRouteManagerWithDeviceCallback implements BluetoothSCO.Listener,
		BluetoothAPI.BluetoothEventReceiver {
	private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApi23Impl.class);

	private final BluetoothAPIOwner mBluetoothAPIOwner = new BluetoothAPIOwner();
	private final BluetoothWatchDetector mBluetoothWatchDetector = new BluetoothWatchDetectorBluetoothAPI(mBluetoothAPIOwner);

	public AudioRouteManagerApi23Impl(AudioManager audioManager, ApiListener apiListener) {
		super(audioManager, apiListener);
	}

	@Override
	public AudioRoute getRoute() {
		final BluetoothAPI bluetoothAPI = mBluetoothAPIOwner.getBluetoothAPI();
		if (bluetoothAPI != null && bluetoothAPI.isBluetoothRouteStarted())
			return AudioRoute.BluetoothSCO;
		if (getAudioManager().isSpeakerphoneOn())
			return AudioRoute.Speaker;
		if (getRouteSetFromEnumerator().contains(AudioRoute.Headset))
			return AudioRoute.Headset;
		return AudioRoute.Receiver;
	}

	@Override
	public void setRoute(AudioRoute route, boolean reset) {
		// Nothing happens, not even a notification, when the derived route already matches.
		if (getRoute() == route)
			return;
		// A2DP is handled like SCO: both start the one Bluetooth route.
		final boolean bluetooth = route == AudioRoute.BluetoothSCO || route == AudioRoute.BluetoothA2DP;
		// Bluetooth stops before the speakerphone flag changes and starts only after it.
		if (!bluetooth)
			setBluetooth(false);
		log().info("Setting speakerphone %s", route == AudioRoute.Speaker ? "ON" : "OFF");
		getAudioManager().setSpeakerphoneOn(route == AudioRoute.Speaker);
		if (bluetooth)
			setBluetooth(true);
		// Notifies even when the Bluetooth start was skipped.
		notifyAudioRouteChanged();
	}

	private void setBluetooth(boolean enable) {
		// Returns early when no BluetoothAPI can be created.
		if (!mBluetoothAPIOwner.initialize(this, this))
			return;
		final BluetoothAPI bluetoothAPI = mBluetoothAPIOwner.getBluetoothAPI();
		if (!enable) {
			bluetoothAPI.stopBluetoothRoute();
		} else if (BluetoothAPI.isBluetoothHeadsetAvailable() && !bluetoothAPI.isBluetoothRouteInterrupted()) {
			bluetoothAPI.startBluetoothRoute();
		} else {
			log().warning("Trying to set Bluetooth on, but headset was not connected or route interrupted");
		}
	}

	@Override
	public BluetoothWatchDetector getBluetoothWatchDetector() {
		return mBluetoothWatchDetector;
	}

	@Override
	public boolean registerListeners() {
		// The result is ignored, so listeners register even without Bluetooth.
		mBluetoothAPIOwner.initialize(this, this);
		return super.registerListeners();
	}

	@Override
	public boolean unregisterListeners() {
		mBluetoothAPIOwner.destroy();
		return super.unregisterListeners();
	}

	@Override
	public void onBluetoothConnectionChanged() {
		notifyAudioRouteChanged();
	}

	@Override
	public void onAudioRouteStarted() {
		notifyAudioRouteChanged();
	}

	@Override
	public void onAudioRouteStopped() {
		notifyAudioRouteChanged();
	}

	@Override
	protected Log log() {
		return LOG;
	}
}
