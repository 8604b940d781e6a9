package cz.dorvezo.softphone.chime.notification

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/** Notifications of the meetings' chat messages. */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface ChimeNotificationService : ApplicationServices.Service {
    /** Shows the unread messages of the meeting chat [chatName], one notification per sender. */
    fun showChimeChatMessageNotification(
        unreadMessageList: List<ChimeChatMessage>,
        chatName: String,
        notificationType: NotificationEmitter.Type
    )

    fun cancelAllChimeMessageNotifications()

    companion object {
        // Prefixed with the application id, so the group key differs for every application id the
        // app is built with.
        val CHIME_MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_CHIME_MESSAGE_GROUP"
    }
}
