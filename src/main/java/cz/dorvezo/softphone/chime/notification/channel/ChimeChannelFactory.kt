/*
 * Builds the notification channel description for meeting chat messages; the caller picks the
 * sound, and the rest is fixed at high importance with lights, vibration and a badge.
 */
package cz.dorvezo.softphone.chime.notification.channel

import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo

object ChimeChannelFactory {
    /** The channel of the meetings' chat messages, with [sound] (none: silent). */
    @JvmStatic
    fun chimeMessage(sound: Uri?) = ChannelInfo(
        ChimeChannelIntent.Message,
        nameResId = R.string.chime_notification_channel_message,
        importance = NotificationManagerCompat.IMPORTANCE_HIGH,
        useLights = true,
        useVibration = true,
        showBadge = true,
        sound = sound
    )
}
