/*
 * Adds two message notification channels to the softphone channel setup: one for Chime messages
 * and one for Linkup messaging. Both methods call the superclass first, then update the two
 * channels inside a single channelManager edit. Registration passes a null sound, while the update
 * uses the current message notification tone.
 */
package cz.dorvezo.cloudsoftphone.push

import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingChannelIntent
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelFactory
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelIntent
import cz.dorvezo.softphone.chime.notification.channel.LinkupMessagingChannelFactory
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory
import cz.dorvezo.softphone.push.GuiSoftphoneNotificationsChannelsServiceImpl

class CloudphoneNotificationsChannelsServiceImpl : GuiSoftphoneNotificationsChannelsServiceImpl() {
    /**
     * Channels are first created with a null sound; updateMessagingNotificationChannels replaces
     * them with channels built from the configured tone.
     */
    override fun registerNotificationChannels() {
        super.registerNotificationChannels()
        channelManager.edit { editor ->
            editor.updateChannel(
                ChimeChannelIntent.Message,
                ChimeChannelFactory.chimeMessage(null)
            )
            editor.updateChannel(
                LinkupMessagingChannelIntent.Message,
                LinkupMessagingChannelFactory.linkupMessage(null)
            )
        }
    }


    override fun updateMessagingNotificationChannels() {
        super.updateMessagingNotificationChannels()
        channelManager.edit { editor ->
            val messageSound = getMessageNotificationTone()
            // Both channels share the same tone, and when no tone is configured each one is also
            // wrapped by SoftphoneChannelFactory.silent.
            var messageChannel = ChimeChannelFactory.chimeMessage(messageSound)
            var messageChannelLinkup = LinkupMessagingChannelFactory.linkupMessage(messageSound)
            if (messageSound == null) {
                messageChannel = SoftphoneChannelFactory.silent(messageChannel)
                messageChannelLinkup = SoftphoneChannelFactory.silent(messageChannelLinkup)
            }

            // The channels are written only after the silence decision, so each intent receives
            // its final channel.
            editor.updateChannel(ChimeChannelIntent.Message, messageChannel)
            editor.updateChannel(LinkupMessagingChannelIntent.Message, messageChannelLinkup)
        }
    }
}
