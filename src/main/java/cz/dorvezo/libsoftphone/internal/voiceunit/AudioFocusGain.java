/*
 * Maps AudioManager focus constants to enum values and back. It covers both the gain values used
 * in requests and the loss values reported to listeners. The reverse lookup scans values() in
 * declaration order and returns null for a constant no value carries.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.APIUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum AudioFocusGain {
	/**
	 * The API-gated read and the fallback both name the same constant.
	 */
	None(APIUtil.ifAPIOrElse(26, () -> AudioManager.AUDIOFOCUS_NONE, AudioManager.AUDIOFOCUS_NONE)), // API 26
	Gain(AudioManager.AUDIOFOCUS_GAIN),
	GainTransient(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT),
	GainTransientMayDuck(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK),
	GainTransientExclusive(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE),
	Loss(AudioManager.AUDIOFOCUS_LOSS),
	LossTransient(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT),
	LossTransientCanDuck(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK),
	;

	private final int mAudioFocusGainConstant;

	AudioFocusGain(@AudioFocusGainConstant int audioFocusGainConstant) {
		mAudioFocusGainConstant = audioFocusGainConstant;
	}

	@AudioFocusGainConstant
	public int toAudioFocusGainConstant() {
		return mAudioFocusGainConstant;
	}

	@Nullable
	public static AudioFocusGain fromAudioFocusGainConstant(@AudioFocusGainConstant int audioFocusGainConstant) {
		// Because gain and loss constants share this enum, a value delivered to a focus listener
		// can also be looked up here.
		for (AudioFocusGain value : values()) {
			if (value.mAudioFocusGainConstant == audioFocusGainConstant) {
				return value;
			}
		}

		return null;
	}

	/**
	 * A source-only marker without a list of allowed values; it documents intent and restricts
	 * nothing.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AudioFocusGainConstant {}
}
