/*
 * Sends system broadcasts to the app's receivers and checks the start-up state they leave behind.
 * bootCompleted writes the reboot-start flag where TaskReceiver reads it and delivers
 * ACTION_BOOT_COMPLETED straight to that receiver. It then idles, so any start the broadcast sets
 * off has finished before the lifecycle state is read. The other tests check that provisioning
 * writes the same flag and that a package-replaced broadcast makes every account register again.
 */
package cz.dorvezo.libsoftphone.internal

import android.content.Context
import android.content.Intent
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.content.receiver.TaskReceiver
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's receivers of system broadcasts: it starts in the background after boot when the setting asks, and
 * registers its accounts again after an update.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    /**
     * A getter rather than a stored value, so it reads AppStart.app at each use, after the test
     * has provisioned or started the app; the cast gives access to its lifecycle.
     */
    private val app get() = AppStart.app as Embryo

    private fun bootCompleted(rebootStart: Boolean) {
        // commit writes synchronously, so the flag is in place before the broadcast below is
        // handled.
        app.getSharedPreferences(TaskReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(TaskReceiver.REBOOT_START, rebootStart).commit()
        // setClass makes the broadcast explicit, so it goes to TaskReceiver alone.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, TaskReceiver::class.java))
        idle()
    }

    @Test
    fun afterBootTheAppStartsInTheBackgroundOnlyWhenTheSettingAsks() {
        // Only provisioned, not started, so the lifecycle moves only as far as the boot broadcasts
        // take it.
        AppStart.provision(AppStart.PROVISIONING)
        bootCompleted(false)
        // With the flag off the app stops at UIReady; with the flag on, the same broadcast takes
        // it on to Ready and to the Elevated state.
        assertEquals(StartupLifecycle.State.UIReady, app.lifecycle.currentState)

        bootCompleted(true)
        assertEquals(StartupLifecycle.State.Ready, app.lifecycle.currentState)
        assertEquals(ElevationStateManager.State.Elevated, ElevationStateManager.getInstance().state)
    }

    @Test
    fun theProvisionedStartAfterBootReachesTheBootReceiver() {
        // A rebootStart element of 1 is inserted before provCode; the test expects it to end up as
        // TaskReceiver's preference reading true.
        AppStart.startProvisioned(AppStart.PROVISIONING.replace("<provCode>", "<rebootStart>1</rebootStart><provCode>"))
        idle()
        assertTrue(app.getSharedPreferences(TaskReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(TaskReceiver.REBOOT_START, false))
    }

    @Test
    fun afterAnUpdateTheAccountsRegisterAgain() {
        AppStart.startProvisioned(AppStart.PROVISIONING)
        val states = mutableListOf<String>()
        Embryo.getService(SDKListenersService::class.java).register(Listeners.OnRegistrationStateChanged { id, state -> states += "$id $state" })

        // Addressed by package rather than by class, so whichever of the app's receivers handles
        // ACTION_MY_PACKAGE_REPLACED gets it.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        idle()

        // Both accounts pass through Registering before either reaches Registered, and both times
        // in the order work, then home.
        assertEquals(listOf("work Registering", "home Registering", "work Registered", "home Registered"), states)
    }
}
