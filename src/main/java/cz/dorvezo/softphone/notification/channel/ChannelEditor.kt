package cz.dorvezo.softphone.notification.channel

/**
 * Collects the changes of the channels made in one [ChannelManager.edit].
 */
interface ChannelEditor {
	/**
	 * Of an update and a removal of one channel, the later call wins.
	 */
	fun updateChannel(intent: ChannelIntent, info: ChannelInfo)

	fun removeChannel(intent: ChannelIntent)
}
