/*
 * Declares an Init-level application service with two operations: registering the app's
 * notification channels and updating the messaging channels.
 */
package cz.dorvezo.notification

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Service to register all [android.app.NotificationChannel]
 * */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface NotificationsChannelsService : ApplicationServices.Service {
    fun registerNotificationChannels()
    fun updateMessagingNotificationChannels()
}
