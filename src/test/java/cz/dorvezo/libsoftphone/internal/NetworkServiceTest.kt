/*
 * Drives Robolectric's ConnectivityManager shadow through losing the cellular network and then
 * gaining Wi-Fi, and checks that the app's NetworkService listeners see each change in order. The
 * test calls the shadow's registered network callbacks by hand. It changes the active network info
 * before each call, so a query made from inside a callback already sees the new state.
 * AppStart.idle then lets the notifications travel on to the listeners.
 */
package cz.dorvezo.libsoftphone.internal

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.network.NetworkService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * A change of the device's networks goes from the SDK's network service (its observer ali.net.NetworkStateObserver)
 * through the engine to the app's NetworkService and its listeners.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {

    @Test
    fun losingAndRegainingTheNetworkReachesTheListeners() {
        AppStart.startProvisioned(AppStart.PROVISIONING)
        val networkService = Embryo.getService(NetworkService::class.java)
        val events = mutableListOf<String>()
        networkService.registerOnConnectivityLostListener { events += "lost" }
        networkService.registerOnConnectivityGainedListener { events += "gained $it" }
        // The list already holds a gain of Cellular right after registration, before any callback
        // has been driven.
        assertEquals(listOf("gained Cellular"), events)

        val connectivityManager = AppStart.app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(connectivityManager)
        // the system first tells a new network callback of the networks there are
        val cellular = connectivityManager.activeNetwork!!
        connectivity.networkCallbacks.forEach { it.onAvailable(cellular) }
        // Clearing the active network info before onLost means a check of the current connection
        // made during the callback finds none; isConnected then reads false.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(cellular) }
        AppStart.idle()
        assertEquals(false, networkService.isConnected())

        // Set before activeNetwork is read again, so that wifi refers to the network of this
        // connected Wi-Fi info.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = connectivityManager.activeNetwork!!
        // The transport type given here is what the gained listener reports, as Wifi in the
        // expected events.
        connectivity.setNetworkCapabilities(wifi,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        connectivity.networkCallbacks.forEach { it.onAvailable(wifi) }
        AppStart.idle()

        // Exactly one event per change: the repeated onAvailable for cellular adds no second
        // Cellular gain.
        assertEquals(listOf("gained Cellular", "lost", "gained Wifi"), events)
    }
}
