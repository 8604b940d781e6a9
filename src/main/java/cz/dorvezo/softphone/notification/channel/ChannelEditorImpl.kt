/*
 * Records channel edits as two disjoint collections: updating an intent cancels its pending
 * removal and removing cancels its update, so the last call wins.
 */
package cz.dorvezo.softphone.notification.channel

internal class ChannelEditorImpl : ChannelEditor {

	val updatedChannels = mutableMapOf<ChannelIntent, ChannelInfo>()

	val removedChannels = mutableSetOf<ChannelIntent>()

	override fun updateChannel(intent: ChannelIntent, info: ChannelInfo) {
		removedChannels -= intent
		updatedChannels[intent] = info
	}

	override fun removeChannel(intent: ChannelIntent) {
		updatedChannels -= intent
		removedChannels += intent
	}
}
