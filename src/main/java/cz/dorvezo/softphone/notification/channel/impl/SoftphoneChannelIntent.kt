/*
 * Lists the softphone's channel purposes; renaming a constant changes its describeContents and its
 * channel id.
 */
package cz.dorvezo.softphone.notification.channel.impl

import cz.dorvezo.softphone.notification.channel.ChannelIntent

enum class SoftphoneChannelIntent : ChannelIntent {
	Message,
	Info,
	CallIncoming,
	CallInProgress,
	CallMissed,
	CallPush,
	VoiceMail
}
