/*
 * Maps AudioAttributes content-type constants to enum values and back. The reverse lookup scans
 * values() in declaration order and returns null when no value matches.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioAttributes;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum AudioContentType {
	Unknown(AudioAttributes.CONTENT_TYPE_UNKNOWN),
	Speech(AudioAttributes.CONTENT_TYPE_SPEECH),
	Music(AudioAttributes.CONTENT_TYPE_MUSIC),
	Movie(AudioAttributes.CONTENT_TYPE_MOVIE),
	Sonification(AudioAttributes.CONTENT_TYPE_SONIFICATION),
	;

	private final int mAudioContentTypeConstant;

	AudioContentType(@AudioContentTypeConstant int audioContentTypeConstant) {
		mAudioContentTypeConstant = audioContentTypeConstant;
	}

	@AudioContentTypeConstant
	public int toAudioContentTypeConstant() {
		return mAudioContentTypeConstant;
	}

	@Nullable
	public static AudioContentType fromAudioContentTypeConstant(@AudioContentTypeConstant int audioContentTypeConstant) {
		// The first value whose constant equals the argument is returned, so callers must handle
		// null for any constant not listed here.
		for (AudioContentType value : values()) {
			if (value.mAudioContentTypeConstant == audioContentTypeConstant) {
				return value;
			}
		}

		return null;
	}

	/**
	 * A source-only marker with no list of allowed values, so it labels the int without the
	 * compiler checking it.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AudioContentTypeConstant {}
}
