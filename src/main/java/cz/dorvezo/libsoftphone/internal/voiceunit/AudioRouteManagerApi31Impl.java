/*
 * Routes call audio on Android 12 and later through AudioManager's communication-device API.
 * getRoute reads the current communication device. setRoute maps an AudioRoute to a device type,
 * tries that type and then any fallback types through trySetCommunicationDevice, and clears the
 * setting when none of them works. A communication-device listener and the device callback from
 * the superclass report changes through notifyAudioRouteChanged and notifyAvailableRoutesChanged.
 * registerListeners and unregisterListeners add and remove that listener, and deinitialize drops
 * any chosen device so the platform's default routing applies again.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AudioRouteManagerApi31Impl extends AudioRouteManagerWithDeviceCallback {
	private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApi31Impl.class);

	/**
	 * Runs on the main executor once registerListeners has added it. A null device means the
	 * choice was cleared, and in both cases listeners are told to re-read the route through
	 * getRoute.
	 */
	private final AudioManager.OnCommunicationDeviceChangedListener mListener = deviceInfo -> {
		if (deviceInfo == null) {
			log().info("Communication device setting has been reset.");
		} else {
			log().info("Communication device changed to type %s, name %s",
					AudioUtil.formatDeviceInfoType(deviceInfo.getType()),
					AudioUtil.formatAudioDeviceProductName(deviceInfo)
			);
		}

		notifyAudioRouteChanged();
	};

	/**
	 * Used in trySetCommunicationDevice to rank Bluetooth SCO candidates, and handed to callers
	 * through getBluetoothWatchDetector.
	 */
	private final BluetoothWatchDetectorAPI31 mBluetoothWatchDetector;

	public AudioRouteManagerApi31Impl(AudioManager audioManager, ApiListener apiListener) {
		super(audioManager, apiListener);

		mBluetoothWatchDetector = new BluetoothWatchDetectorAPI31(audioManager);
	}

	@Override
	public AudioRoute getRoute() {
		final AudioDeviceInfo communicationDevice = getAudioManager().getCommunicationDevice();
		// When no device is set, for example after clearCommunicationDevice, the route is reported
		// as Unselected rather than guessed from platform defaults.
		if (communicationDevice == null) {
			log().info("No communication device is currently set.");
			return AudioRoute.Unselected;
		}
		log().info("Current audio route is: %s, type %s", AudioUtil.formatAudioDeviceProductName(communicationDevice), AudioUtil.formatDeviceInfoType(communicationDevice.getType()));
		return AudioRoute.fromAudioDeviceInfo(communicationDevice);
	}

	/**
	 * Takes the first available communication device whose type exactly equals audioDeviceInfoType
	 * and makes it the communication device. Returns true only when AudioManager accepts it, which
	 * lets setRoute move on to fallback types.
	 */
	private boolean trySetCommunicationDevice(int audioDeviceInfoType) {
		List<AudioDeviceInfo> suitableDevices = getAudioManager()
				.getAvailableCommunicationDevices()
				.stream()
				.filter(device -> device.getType() == audioDeviceInfoType)
				.collect(Collectors.toList());

		if (suitableDevices.isEmpty()) {
			log().info("Could not set audio route type %s, no such route available", AudioUtil.formatDeviceInfoType(audioDeviceInfoType));
			return false;
		}

		AudioDeviceInfo audioDeviceToSet;

		// With several SCO devices, the first one the detector does not flag as a watch wins. For
		// example, [watch, headset] gives the headset, while [watch, watch] falls back to the
		// first entry.
		if (audioDeviceInfoType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && suitableDevices.size() > 1) {
			// Heuristics to prefer head-sets over smart watches
			audioDeviceToSet = suitableDevices.stream().filter(info -> !mBluetoothWatchDetector.isBluetoothWatch(info)).findFirst().orElseGet(() -> suitableDevices.get(0));
		} else {
			audioDeviceToSet = suitableDevices.get(0);
		}

		if (getAudioManager().setCommunicationDevice(audioDeviceToSet)) {
			// On some devices the Bluetooth route has to be set once more after a short delay.
			if (OEMUtil.probablyNeedsDelayedAudioRouteRegistration() && audioDeviceToSet.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
				// audioDeviceToSet is assigned in two branches and so cannot be captured by the
				// lambda; this final copy can.
				final AudioDeviceInfo delayedDevice = audioDeviceToSet;
				// The repeat runs 200 ms later on AndroidUtil.handler. Its result is only logged,
				// so this method has already returned true whatever the repeat yields.
				AndroidUtil.handler.postDelayed(() -> {
					final boolean result = getAudioManager().setCommunicationDevice(delayedDevice);
					log().info("Setting audio route again to type %s, name %s, result %b", AudioUtil.formatDeviceInfoType(audioDeviceInfoType), AudioUtil.formatAudioDeviceProductName(delayedDevice), result);
				}, 200L);
			}

			log().info("Setting audio route to type %s, name %s", AudioUtil.formatDeviceInfoType(audioDeviceInfoType), AudioUtil.formatAudioDeviceProductName(audioDeviceToSet));
			return true;
		}

		log().info("Could not set audio route type %s", AudioUtil.formatDeviceInfoType(audioDeviceInfoType));
		return false;
	}

	@Override
	public void setRoute(AudioRoute audioRoute, boolean userSelected) {
		// Unselected bypasses the same-route check and the fallbacks and only clears the
		// communication device. userSelected is not consulted anywhere in this implementation.
		if (audioRoute == AudioRoute.Unselected) {
			LOG.info("Unselecting audio route");
			// Restore default routing configuration.
			getAudioManager().clearCommunicationDevice();
			return;
		}

		// Returning early avoids another setCommunicationDevice call for a route that is already
		// in effect.
		if (getRoute() == audioRoute) {
			return;
		}

		int primaryAudioDeviceInfoType = AudioDeviceInfo.TYPE_UNKNOWN;
		List<Integer> secondaryAudioDeviceInfoTypes = Collections.emptyList();

		switch (audioRoute) {
			// default shares this branch, so any route not listed below goes to the built-in
			// earpiece. Receiver, BluetoothSCO and BluetoothA2DP have no fallback types.
			case Receiver:
			default:
				primaryAudioDeviceInfoType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
				break;
			case Headset:
				primaryAudioDeviceInfoType = AudioDeviceInfo.TYPE_WIRED_HEADSET;
				secondaryAudioDeviceInfoTypes = List.of(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
				break;
			case Speaker:
				primaryAudioDeviceInfoType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
				secondaryAudioDeviceInfoTypes = List.of(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE);
				break;
			case BluetoothSCO:
				primaryAudioDeviceInfoType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
				break;
			case BluetoothA2DP:
				primaryAudioDeviceInfoType = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
				break;
		}

		log().info("Trying to set audio route %s, selected type %s.", audioRoute.name(), AudioUtil.formatDeviceInfoType(primaryAudioDeviceInfoType));

		// Fallbacks are tried in list order and stop at the first success. For Headset, a missing
		// wired headset leads to wired headphones, then to a USB headset.
		if (!trySetCommunicationDevice(primaryAudioDeviceInfoType)) {
			for (int secondaryAudioDeviceInfoType : secondaryAudioDeviceInfoTypes) {
				log().info("...Trying to connect to backup device type %s", AudioUtil.formatDeviceInfoType(secondaryAudioDeviceInfoType));
				if (trySetCommunicationDevice(secondaryAudioDeviceInfoType)) {
					return;
				}
			}
		} else {
			return;
		}

		// Reached only when the primary type and every fallback failed. Clearing returns routing
		// to the platform default instead of keeping whatever device was set before.
		log().info("Setting audio route %s failed, resetting routing configuration", audioRoute.name());
		getAudioManager().clearCommunicationDevice();
	}

	@Override
	public BluetoothWatchDetector getBluetoothWatchDetector() {
		return mBluetoothWatchDetector;
	}

	@Override
	public void deinitialize() {
		super.deinitialize();
		LOG.info("Unselecting audio route");
		// Clears after super.deinitialize so that no communication device chosen by this manager
		// outlives it.
		getAudioManager().clearCommunicationDevice();
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public boolean unregisterListeners() {
		// The communication-device listener is touched only after the superclass step succeeds,
		// which keeps both registrations in step.
		if (!super.unregisterListeners()) {
			return false;
		}

		LOG.info("Unregistering audio route listener");
		getAudioManager().removeOnCommunicationDeviceChangedListener(mListener);
		return true;
	}

	@Override
	public boolean registerListeners() {
		if (!super.registerListeners()) {
			return false;
		}

		LOG.info("Registering audio route listener");
		// Delivery on the main executor means mListener, and so notifyAudioRouteChanged, runs on
		// the main thread.
		getAudioManager().addOnCommunicationDeviceChangedListener(AndroidUtil.getContext().getMainExecutor(), mListener);
		return true;
	}

	@Override
	protected Log log() {
		return LOG;
	}
}
