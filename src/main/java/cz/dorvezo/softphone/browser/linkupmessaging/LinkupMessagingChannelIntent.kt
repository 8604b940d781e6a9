/*
 * Provides the linkup messaging ChannelIntent, with Message as its only value.
 */
package cz.dorvezo.softphone.browser.linkupmessaging

import cz.dorvezo.softphone.notification.channel.ChannelIntent

enum class LinkupMessagingChannelIntent : ChannelIntent {
    Message
}
