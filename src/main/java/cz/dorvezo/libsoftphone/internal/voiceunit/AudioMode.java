package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.JNI;

/**
 * The audio modes of {@link AudioManager} the voice unit works with.
 */
@JNI
public enum AudioMode {
	Normal(AudioManager.MODE_NORMAL),
	Ringtone(AudioManager.MODE_RINGTONE),
	InCall(AudioManager.MODE_IN_CALL),
	InCommunication(AudioManager.MODE_IN_COMMUNICATION),
	Invalid(AudioManager.MODE_INVALID);

	private final int mValue;

	AudioMode(int value) {
		mValue = value;
	}

	/**
	 * @return the mode of the {@link AudioManager} constant; {@link #Invalid} for others
	 */
	public static AudioMode fromValue(int value) {
		// Linear search; the first mode with the value wins.
		for (AudioMode mode : values())
			if (mode.mValue == value)
				return mode;
		// Unknown values map to Invalid, the same as MODE_INVALID itself.
		return Invalid;
	}

	public int toAudioManagerConstant() {
		return mValue;
	}
}
