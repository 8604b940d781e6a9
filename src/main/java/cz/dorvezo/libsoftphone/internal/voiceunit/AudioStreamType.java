/*
 * Enumerates audio stream types with their numeric stream constants and converts between the two.
 * Constants are given as literals, except Accessibility, which asks APIUtil.ifAPIOrElse for the
 * platform value with 10 as the alternative.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import cz.dorvezo.ali.APIUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Maps to System constants `AudioManager.STREAM_...`.
 */
public enum AudioStreamType {

	/**
	 * This enum value does not map to a `AudioManager.STREAM...` constant.
	 */
	Default(Integer.MIN_VALUE),

	VoiceCall(0),
	System(1),
	Ring(2),
	Music(3),
	Alarm(4),
	Notification(5),
	BluetoothSCO(6),
	SystemEnforced(7),
	DTMF(8),
	TTS(9),
	Accessibility(APIUtil.ifAPIOrElse(Build.VERSION_CODES.O, () -> AudioManager.STREAM_ACCESSIBILITY, 10)),
	Assistant(11);


	/**
	 * Mapped System constants `AudioManager.STREAM_...`.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AudioStreamTypeConstant {}

	private final int mAudioStreamTypeConstant;

	AudioStreamType(@AudioStreamTypeConstant int audioStreamTypeConstant) {
		mAudioStreamTypeConstant = audioStreamTypeConstant;
	}

	public @AudioStreamTypeConstant
	int toAudioStreamTypeConstant() {
		return mAudioStreamTypeConstant;
	}

	/**
	 * Scans in declaration order and returns null for an unknown number; only Integer.MIN_VALUE
	 * yields Default.
	 */
	public static AudioStreamType fromAudioStreamTypeConstant(@AudioStreamTypeConstant int type) {
		final AudioStreamType[] values = values();
		for (AudioStreamType value : values) {
			if (value.toAudioStreamTypeConstant() == type) {
				return value;
			}
		}
		return null;
	}


}
