/*
 * Identifies the meeting notification channels; its single value marks the chat-message channel.
 */
package cz.dorvezo.softphone.chime.notification.channel

import cz.dorvezo.softphone.notification.channel.ChannelIntent

enum class ChimeChannelIntent : ChannelIntent {
    Message
}
