/*
 * Reacts to the app's own package being replaced by trying to bring startup to the Ready state and
 * then scheduling a re-registration. First it grants a ten-second elevation window, then it asks
 * the startup handler to upgrade the lifecycle on behalf of this receiver's component. Only if
 * that call does not throw does it queue the re-registration to run once elevated and start
 * elevation under a named tag. Any failure is logged and nothing is scheduled.
 */
package cz.dorvezo.softphone.content.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.internal.service.registration.RegistrationService
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import java.time.Duration

class ApplicationUpdateReceiver : BroadcastReceiver() {
    private val LOG = Log(ApplicationUpdateReceiver::class.java)

    override fun onReceive(context: Context, intent: Intent) {
        LOG.info("Received intent : %s", intent)
        // Any other action is logged and then ignored.
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                LOG.info("Application was updated trying refresh registration.")
                refreshRegistration(context)
            }
        }
    }

    private fun refreshRegistration(context: Context) {
        ElevationStateManager.getInstance().apply {
            allowFor(Duration.ofSeconds(10))
            runCatching {
                Embryo.startupHandler.tryLifecycleUpgrade(
                    StartupLifecycle.State.Ready,
                    ComponentName(context, this@ApplicationUpdateReceiver::class.java)
                )
            }.onSuccess {
                // The re-registration is queued before start is called, so it is already waiting
                // when elevation begins.
                runWhenElevated {
                    SDKServices.get(RegistrationService::class.java).scheduleReregistration()
                }
                start("receiver-application-update")
            }.onFailure {
                LOG.info("Skip registration refresh, reason : %s", it)
            }
        }
    }
}
