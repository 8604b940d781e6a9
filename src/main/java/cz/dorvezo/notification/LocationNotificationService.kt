package cz.dorvezo.notification

import android.content.Context
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Shows a notification while the SDK shares the device's location.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface LocationNotificationService : ApplicationServices.Service {
    /**
     * Follows the SDK's location sharing state and shows or removes the notification in [context].
     */
    fun observeLocationNotification(context: Context)
}
