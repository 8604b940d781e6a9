/*
 * Enumerates audio usage modes, each holding an AudioAttributes usage constant, and converts
 * between the enum and that number. Most values come straight from AudioAttributes. VirtualSource
 * is the literal 15, and Assistant takes its value from APIUtil.ifAPIOrElse with 16 as the
 * alternative.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioAttributes;
import android.os.Build;

import cz.dorvezo.ali.APIUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum AudioUsageMode {
	Unknown(AudioAttributes.USAGE_UNKNOWN),
	Media(AudioAttributes.USAGE_MEDIA),
	VoiceCommunication(AudioAttributes.USAGE_VOICE_COMMUNICATION),
	VoiceCommunicationSignalling(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING),
	Alarm(AudioAttributes.USAGE_ALARM),
	Notification(AudioAttributes.USAGE_NOTIFICATION),
	NotificationRingtone(AudioAttributes.USAGE_NOTIFICATION_RINGTONE),
	NotificationCommunicationRequest(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST),
	NotificationCommunicationInstant(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT),
	NotificationCommunicationDelayed(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED),
	NotificationEvent(AudioAttributes.USAGE_NOTIFICATION_EVENT),
	AssistanceAccessibility(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY),
	AssistanceNavigationGuidance(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE),
	AssistanceSonification(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION),
	Game(AudioAttributes.USAGE_GAME),
	/**
	 * Given as the literal 15 rather than as an AudioAttributes field.
	 */
	VirtualSource(15),
	Assistant(APIUtil.ifAPIOrElse(Build.VERSION_CODES.O, () -> AudioAttributes.USAGE_ASSISTANT, 16));

	/**
	 * Mapped System constants `AudioAttributes.USAGE_...`.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AudioUsageModeConstant {
	}

	private final int mAudioUsageModeConstant;

	AudioUsageMode(int audioUsageModeConstant) {
		mAudioUsageModeConstant = audioUsageModeConstant;
	}

	@AudioUsageModeConstant
	public int toAudioUsageModeConstant() {
		return mAudioUsageModeConstant;
	}

	/**
	 * Scans the values in declaration order and returns the first whose constant equals usage, so
	 * if two constants share a number the earlier one wins. An unmatched number yields null, which
	 * callers must check.
	 */
	public static AudioUsageMode fromAudioUsageModeConstant(@AudioUsageModeConstant int usage) {
		final AudioUsageMode[] values = values();
		for (AudioUsageMode value : values) {
			if (value.toAudioUsageModeConstant() == usage) {
				return value;
			}
		}
		return null;
	}

}
