/*
 * Turns audio focus-change codes and audio device type codes into readable names for log lines,
 * and gives a device's product name or a placeholder.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Names of audio constants for the log.
 */
final class AudioUtil {

	private AudioUtil() {
	}

	static String formatFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				return "GAIN";
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				return "GAIN_TRANSIENT";
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
				return "GAIN_TRANSIENT_EXCLUSIVE";
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				return "GAIN_TRANSIENT_MAY_DUCK";
			case AudioManager.AUDIOFOCUS_LOSS:
				return "LOSS";
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				return "LOSS_TRANSIENT";
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				return "LOSS_TRANSIENT_CAN_DUCK";
			default:
				// An unlisted code keeps its number, as UNKNOWN(n), so the log still shows what
				// arrived.
				return "UNKNOWN(" + focusChange + ")";
		}
	}

	/**
	 * Names the built-in, wired, USB and Bluetooth types; every other type falls to the default.
	 */
	static String formatDeviceInfoType(int type) {
		switch (type) {
			case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
				return "BUILTIN_EARPIECE";
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
				return "BUILTIN_SPEAKER";
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
				return "BUILTIN_SPEAKER_SAFE";
			case AudioDeviceInfo.TYPE_WIRED_HEADSET:
				return "WIRED_HEADSET";
			case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
				return "WIRED_HEADPHONES";
			case AudioDeviceInfo.TYPE_USB_HEADSET:
				return "USB_HEADSET";
			case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
				return "BLUETOOTH_SCO";
			case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
				return "BLUETOOTH_A2DP";
			// TYPE_UNKNOWN reads as UNKNOWN, while unlisted types read as TYPE(n), so the two stay
			// apart.
			case AudioDeviceInfo.TYPE_UNKNOWN:
				return "UNKNOWN";
			default:
				return "TYPE(" + type + ")";
		}
	}

	static String formatAudioDeviceProductName(AudioDeviceInfo device) {
		final CharSequence name = device.getProductName();
		// A null product name gives <unnamed> rather than failing on toString.
		return name != null ? name.toString() : "<unnamed>";
	}
}
