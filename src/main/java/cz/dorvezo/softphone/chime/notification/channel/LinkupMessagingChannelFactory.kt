/*
 * Builds the notification channel description for Linkup messages with the same settings as the
 * meeting chat channel, but under the Linkup intent and channel name; only the sound varies from
 * call to call.
 */
package cz.dorvezo.softphone.chime.notification.channel

import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingChannelIntent
import cz.dorvezo.softphone.notification.channel.ChannelInfo

object LinkupMessagingChannelFactory {
    /** The channel of the Linkup messages, with [sound] (none: silent). */
    @JvmStatic
    fun linkupMessage(sound: Uri?) = ChannelInfo(
        LinkupMessagingChannelIntent.Message,
        nameResId = R.string.linkup_notification_channel_message,
        importance = NotificationManagerCompat.IMPORTANCE_HIGH,
        useLights = true,
        useVibration = true,
        showBadge = true,
        sound = sound
    )
}
