/*
 * Builds the ChannelInfo of each softphone notification channel from its intent, name resource and
 * importance, setting lights, vibration, badge and sound only where a channel needs them. The
 * companion functions are @JvmStatic, so Java code calls them on the class. silent and headsUp
 * derive variants of an existing channel by copying it with a new importance. isSilent tests
 * whether a channel's importance is at or below low.
 */
package cz.dorvezo.softphone.notification.channel.impl

import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo

/**
 * The notification channels of the softphone.
 */
class SoftphoneChannelFactory {

	companion object {
		/** The channel of the chat messages, with [sound] (none: no sound). */
		@JvmStatic
		fun message(sound: Uri?) = ChannelInfo(
			SoftphoneChannelIntent.Message,
			nameResId = R.string.notification_channel_message,
			importance = NotificationManagerCompat.IMPORTANCE_HIGH,
			useLights = true,
			useVibration = true,
			showBadge = true,
			sound = sound
		)

		/**
		 * Status info is low importance, so it is shown without sound or popping up.
		 */
		@JvmStatic
		fun info() = ChannelInfo(
			SoftphoneChannelIntent.Info,
			nameResId = R.string.notification_channel_info,
			importance = NotificationManagerCompat.IMPORTANCE_LOW
		)

		/** Incoming calls pop up; the ringing is played by the app. */
		@JvmStatic
		fun callIncoming() = ChannelInfo(
			SoftphoneChannelIntent.CallIncoming,
			nameResId = R.string.notification_channel_call_incoming,
			importance = NotificationManagerCompat.IMPORTANCE_HIGH
		)

		/**
		 * A call in progress is low importance, so its ongoing notification makes no sound.
		 */
		@JvmStatic
		fun callInProgress() = ChannelInfo(
			SoftphoneChannelIntent.CallInProgress,
			nameResId = R.string.notification_channel_call_in_progress,
			importance = NotificationManagerCompat.IMPORTANCE_LOW
		)

		/**
		 * Importance is left unset, so ChannelInfo's default applies, together with lights, a
		 * badge and the system's default notification sound.
		 */
		@JvmStatic
		fun callMissed() = ChannelInfo(
			SoftphoneChannelIntent.CallMissed,
			nameResId = R.string.notification_channel_call_missed,
			useLights = true,
			showBadge = true,
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		)

		/**
		 * Call pushes pop up at high importance and play the default notification sound.
		 */
		@JvmStatic
		fun callPush() = ChannelInfo(
			SoftphoneChannelIntent.CallPush,
			nameResId = R.string.notification_channel_call_push,
			importance = NotificationManagerCompat.IMPORTANCE_HIGH,
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		)

		@JvmStatic
		fun voiceMail() = ChannelInfo(
			SoftphoneChannelIntent.VoiceMail,
			nameResId = R.string.notification_channel_voicemail,
			showBadge = true,
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		)

		/** The [channel] without sound, vibration and popping up. */
		@JvmStatic
		fun silent(channel: ChannelInfo) = channel.copy(
			importance = NotificationManagerCompat.IMPORTANCE_LOW,
			useVibration = false,
			sound = null
		)

		/**
		 * True for low importance and anything below it, which covers every channel passed through
		 * silent. headsUp with false gives default importance, which is above low, so such a
		 * channel is not silent.
		 */
		@JvmStatic
		fun isSilent(channel: ChannelInfo) = channel.importance <= NotificationManagerCompat.IMPORTANCE_LOW

		/** The [channel] popping up ([headsUp]) or not. */
		@JvmStatic
		fun headsUp(channel: ChannelInfo, headsUp: Boolean) = channel.copy(
			importance = if (headsUp) NotificationManagerCompat.IMPORTANCE_HIGH else NotificationManagerCompat.IMPORTANCE_DEFAULT
		)
	}
}
