/*
 * Names the places call audio can go and maps Android audio device types onto them.
 */
package cz.dorvezo.libsoftphone.data;

import android.media.AudioDeviceInfo;

/**
 * Where the audio of a call goes.
 */
public enum AudioRoute {
	/**
	 * Also the route for any device type the mapping does not know.
	 */
	Unselected,
	Receiver,
	Headset,
	Speaker,
	BluetoothSCO,
	BluetoothA2DP;

	/**
	 * @return the route that the audio device stands for
	 */
	public static AudioRoute fromAudioDeviceInfo(AudioDeviceInfo device) {
		// Several device types share one route: wired headsets, wired headphones and USB headsets
		// all give Headset, and both built-in speaker types give Speaker.
		switch (device.getType()) {
			case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
				return Receiver;
			case AudioDeviceInfo.TYPE_WIRED_HEADSET:
			case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
			case AudioDeviceInfo.TYPE_USB_HEADSET:
				return Headset;
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
				return Speaker;
			case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
				return BluetoothSCO;
			case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
				return BluetoothA2DP;
			default:
				return Unselected;
		}
	}
}
