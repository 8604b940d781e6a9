/*
 * Registers the app's notification channels through a ChannelManager and updates the message
 * channel whenever the text tone changes. acquireDependencies must run before either public
 * method, because channelManager is lateinit and reading it earlier throws. The tone setting of
 * the default account decides the channel: the default tone or no setting gives the system
 * notification sound, silent gives a channel made silent, and any other value is parsed as a URI.
 */
package cz.dorvezo.softphone.push

import android.media.RingtoneManager
import android.net.Uri

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.data.RingtoneItem
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.ringtone.RingtoneHandler
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent
import cz.dorvezo.startup.ApplicationServices

open class GuiSoftphoneNotificationsChannelsServiceImpl : ApplicationServices.ServiceImpl(), NotificationsChannelsService {

    protected lateinit var channelManager: ChannelManager

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        channelManager = resolver.getService(ChannelManager::class.java)
    }

    /**
     * All seven channels are created in one edit, and the message channel starts without a tone.
     * updateMessagingNotificationChannels later replaces it using the chosen tone.
     */
    override fun registerNotificationChannels() {
        channelManager.edit { editor ->
            // message channel
            editor.updateChannel(SoftphoneChannelIntent.Message, SoftphoneChannelFactory.message(null))
            editor.updateChannel(SoftphoneChannelIntent.Info, SoftphoneChannelFactory.info())
            editor.updateChannel(SoftphoneChannelIntent.CallIncoming, SoftphoneChannelFactory.callIncoming())
            editor.updateChannel(SoftphoneChannelIntent.CallInProgress, SoftphoneChannelFactory.callInProgress())
            editor.updateChannel(SoftphoneChannelIntent.CallMissed, SoftphoneChannelFactory.callMissed())
            editor.updateChannel(SoftphoneChannelIntent.CallPush, SoftphoneChannelFactory.callPush())
            editor.updateChannel(SoftphoneChannelIntent.VoiceMail, SoftphoneChannelFactory.voiceMail())

        }
    }

    override fun updateMessagingNotificationChannels() {
        channelManager.edit { editor ->
            val tone = getMessageNotificationTone().let {
                // A null URI means silent was chosen, so the message channel built without a sound
                // is also passed through silent. For example, a resource of silent gives null,
                // which leads to silent(message(null)).
                SoftphoneChannelFactory.message(it).let { msgChannel ->
                    if (it == null)
                        SoftphoneChannelFactory.silent(msgChannel)
                    else
                        msgChannel
                }
            }

            editor.updateChannel(SoftphoneChannelIntent.Message, tone)
        }
    }

    protected fun getMessageNotificationTone(): Uri? {
        // The default account id is passed through unchanged, even when it is null.
        val currentTone: RingtoneItem? = Instance.Registration.getDefaultAccountId().let {
            RingtoneHandler.getInstance().getCurrentTextTone(it)
        }

        // The resource values default and silent are checked before parsing, so only other values
        // are treated as URIs.
        return when {
            currentTone == null || currentTone.resource == "default" ->
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            currentTone.resource == "silent" -> null
            else -> Uri.parse(currentTone.resource.toString())
        }
    }
}
