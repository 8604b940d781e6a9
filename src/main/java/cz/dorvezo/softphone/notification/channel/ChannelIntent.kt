package cz.dorvezo.softphone.notification.channel

/**
 * What a notification channel is for; the enums of the channels implement it.
 */
interface ChannelIntent {
	/**
	 * The implementing enums supply their constant's name.
	 */
	val name: String
}
