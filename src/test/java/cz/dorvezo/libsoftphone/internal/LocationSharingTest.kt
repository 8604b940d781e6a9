/*
 * Starts location sharing for a call through LocationManager and checks the notification it shows.
 * The location service's binder is registered before sharing starts, so binding returns it. While
 * sharing runs, exactly one notification titled for calls is shown; once sharing stops, no
 * notification starting with "Sharing" is left.
 */
package cz.dorvezo.libsoftphone.internal

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.internal.location.LocationManager
import cz.dorvezo.libsoftphone.internal.location.LocationStatus
import cz.dorvezo.libsoftphone.internal.location.LocationSubscriber
import cz.dorvezo.libsoftphone.internal.location.LocationUpdate
import cz.dorvezo.libsoftphone.internal.location.LocationUseCase
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine shares the device's location for a call (internal.location.LocationManager, as the native side calls
 * it): the location service runs as a privileged foreground service, and the app shows what the location is shared
 * for until the sharing stops (notification.GuiNotificationService).
 */
@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {

    @Test
    fun sharingTheLocationForACallShowsTheNotificationUntilItStops() {
        val app = AppStart.startProvisioned(AppStart.PROVISIONING).application
        // Both permissions are granted up front so that neither the location request nor the
        // notification is held back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val location = ServiceBundle.LocationService::class.java
        // Binding to the location service returns the binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, location),
            Robolectric.buildService(location).create().get().onBind(null))
        val notifications = app.getSystemService(NotificationManager::class.java)
        AppStart.idle()

        val manager = LocationManager()
        // A call use-case subscriber with a 5 second interval that ignores the updates themselves.
        manager.subscribeForLocationUpdates(object : LocationSubscriber {
            override fun getUpdateIntervalSeconds() = 5
            override fun getUseCase() = LocationUseCase.Call
            override fun onLocationUpdate(update: LocationUpdate) {}
        })
        manager.start()
        AppStart.idle()
        // No location fix has come yet, so the status is still Starting, but the notification is
        // already shown.
        assertEquals(LocationStatus.Starting, manager.status)
        assertEquals(listOf("Sharing your location for calls"), sharingTitles(notifications))

        manager.stop()
        AppStart.idle()
        assertEquals(LocationStatus.Stopped, manager.status)
        // After stop, no notification with a "Sharing" title is left.
        assertEquals(emptyList<String>(), sharingTitles(notifications))
    }

    /**
     * Reads each notification's title extra, skips notifications without one, and keeps only
     * titles starting with "Sharing".
     */
    private fun sharingTitles(notifications: NotificationManager) =
        shadowOf(notifications).allNotifications.mapNotNull { it.extras.getString("android.title") }.filter { it.startsWith("Sharing") }
}
