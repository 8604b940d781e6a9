/*
 * Shows an ongoing, high-priority notification while location is shared for calls or registration,
 * and removes it when the location state is cleared. Once the SDK services start, it installs a
 * listener on the LocationStateManager. Each state change rebuilds the notification and posts it
 * under one fixed id, replacing the earlier one, and removal cancels that id.
 */
package cz.dorvezo.notification

import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.internal.location.LocationStateListener
import cz.dorvezo.libsoftphone.internal.location.LocationStateManager
import cz.dorvezo.libsoftphone.internal.location.LocationUseCase
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.Permissions

class GuiNotificationService : ApplicationServices.ServiceImpl(), LocationNotificationService {
    private companion object {
        /**
         * Offset by 1000 from PrivilegedManager's default notification id, so posting or
         * cancelling here leaves a notification under that default id alone.
         */
        @Deprecated("See comment in ClService")
        val NOTIFICATION_ID: Int =
            PrivilegedManager.DEFAULT_NOTIFICATION_ID.toInt() + 1000
    }

    /**
     * The service itself is the Context used for strings and for posting notifications.
     */
    override fun onSDKServicesStarted(resolver: ServiceResolver<SDKServices.Service>) {
        observeLocationNotification(this)
    }

    override fun observeLocationNotification(context: Context) {
        val updateListener = object : LocationStateListener {
            override fun onLocationStateChanged(useCases: Set<LocationUseCase>) {
                updateNotification(context, useCases)
            }

            override fun onLocationStateRemoved() {
                removeNotification(context)
            }
        }
        val locationStateManager =
            Embryo.getService(LocationStateManager::class.java)
        locationStateManager.setListener(updateListener)
    }


    private fun updateNotification(
        context: Context,
        useCases: Set<LocationUseCase>
    ) {
        // Without the notification permission the update is skipped without any message, and a
        // notification already posted keeps its previous text.
        if (!AndroidUtil.checkPermission(Permissions.NOTIFICATION)) {
            return
        }
        val text = context.getString(
            R.string.notification_location_sharing,
            getNotificationText(context, useCases)
        )
        val notificationBuilder = NotificationCompat.Builder(
            context,
            "SDKForegroundServiceRepository"
        )
            .setTicker(text)
            .setContentTitle(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.icon_notification)
            .setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification))
            .setOngoing(true)

        NotificationManagerCompat.from(context).notify(
            NOTIFICATION_ID,
            notificationBuilder.build()
        )
    }

    private fun removeNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(
            NOTIFICATION_ID
        )
    }

    /**
     * Joins one localized label per use case with ", " in the set's iteration order. For example,
     * {Call, Registration} gives the call label, a comma and the registration label, and an empty
     * set gives an empty string. The when has no else branch, so any new LocationUseCase value
     * needs its own branch here to compile.
     */
    private fun getNotificationText(
        context: Context,
        useCases: Set<LocationUseCase>
    ): String {
        return useCases.joinToString(", ") {
            when (it) {
                LocationUseCase.Call -> context.getString(R.string.notification_location_sharing_for_call)
                LocationUseCase.Registration -> context.getString(R.string.notification_location_sharing_for_registration)
            }
        }
    }
}
