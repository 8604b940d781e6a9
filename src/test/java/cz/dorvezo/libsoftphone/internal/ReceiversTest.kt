package cz.dorvezo.libsoftphone.internal

import android.content.ComponentName
import android.content.Intent
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.content.receiver.TaskReceiver
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The app's receivers of system broadcasts: it starts in the background after boot when the setting asks, and
 * registers its accounts again after an update.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/libsoftphone/SdkTestManifest.xml")
class ReceiversTest {

    private val app get() = RuntimeEnvironment.getApplication() as Embryo

    @Before
    fun newProcess() {
        SdkTestApp.newProcess()
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
    }

    private fun bootCompleted(rebootStart: Boolean) {
        app.getSharedPreferences(TaskReceiver.BOOT_RECEIVER_PREFERENCES, 0).edit().putBoolean(TaskReceiver.REBOOT_START, rebootStart).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, TaskReceiver::class.java))
        EngineTestApp.idle()
    }

    @Test
    fun afterBootTheAppStartsInTheBackgroundOnlyWhenTheSettingAsks() {
        bootCompleted(false)
        assertEquals(StartupLifecycle.State.UIReady, app.lifecycle.currentState)

        bootCompleted(true)
        assertEquals(StartupLifecycle.State.Ready, app.lifecycle.currentState)
        assertEquals(ElevationStateManager.State.Elevated, ElevationStateManager.getInstance().state)
    }

    @Test
    fun afterAnUpdateTheAccountsRegisterAgain() {
        EngineTestApp.start()
        EngineTestApp.idle()
        val states = mutableListOf<String>()
        EngineTestApp.register(Listeners.OnRegistrationStateChanged { id, state -> states += "$id $state" })

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        EngineTestApp.idle()

        assertEquals(listOf("work Registering", "home Registering", "work Registered", "home Registered"), states)
    }
}
