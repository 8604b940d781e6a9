/*
 * requestReset only flags the reset and asks the native side for it. resetIfRequested does the
 * wiping, and terminate always runs it between the before-terminate and the terminate listeners.
 * terminate then either restarts the process through ProcessPhoenix or finishes every activity and
 * kills the process. doResetIfNeeded turns a pending reset into a restart. The two listener sets
 * run in the order they were added, and each is removed by the Disposable returned when it was
 * added.
 */
package cz.dorvezo.cloudsoftphone.lifecycle

import android.content.Context
import android.os.Process
import com.jakewharton.processphoenix.ProcessPhoenix
import cz.dorvezo.app.Activity
import cz.dorvezo.commons.Disposable
import cz.dorvezo.forms.activity.ResetActivity
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.theme.ThemeUtil
import cz.dorvezo.wizard.WelcomeWizardActivity

/**
 * Resets Cloud Softphone: the SDK drops its accounts and data, the app its provisioning, theme and
 * welcome wizard, so that it starts again as new. The app then exits or starts again.
 */
class CloudphoneResetServiceImpl : ApplicationServices.ServiceImpl(), ResetService {
    /**
     * Insertion order decides the calling order, and adding the same listener twice has no effect.
     */
    private val onBeforeTerminateListeners = LinkedHashSet<Runnable>()
    private val onTerminateListeners = LinkedHashSet<Runnable>()

    /**
     * Set to false only by terminate.
     */
    override var isRunning: Boolean = true
        private set

    override var isResetting: Boolean = false
        private set

    override fun requestReset() {
        // Without this flag, resetIfRequested does nothing.
        isResetting = true
        CloudphoneResetServiceNative.requestReset()
    }

    override fun resetIfRequested() {
        if (!isResetting) return
        CloudphoneResetServiceNative.resetIfRequested()
        // The provisioning, theme and wizard-done file are cleared after the native reset, so the
        // next start shows the initial screen and the wizard again.
        Embryo.getService<ProvisioningService>().clearProvisioning()
        ThemeUtil.getThemePath().deleteRecursively()
        WelcomeWizardActivity.getWizardDoneFile(this).delete()
        // The flag is cleared last, so a failure part way leaves the reset still pending.
        isResetting = false
    }

    override fun doResetIfNeeded(context: Context): Boolean {
        if (!isResetting) return false
        // A null launcher makes ProcessPhoenix restart with the default launch intent.
        terminate(ResetService.TerminationIntent.Restart(null))
        return true
    }

    override fun showResetAppDialog(context: Context) {
        context.startActivity(ResetActivity.getResetFlowIntent(context))
    }

    override fun terminate(intent: ResetService.TerminationIntent) {
        // The listeners are copied first, so a listener can dispose itself while the set is being
        // walked.
        onBeforeTerminateListeners.toList().forEach(Runnable::run)
        resetIfRequested()
        isRunning = false
        onTerminateListeners.toList().forEach(Runnable::run)
        when (intent) {
            is ResetService.TerminationIntent.Restart ->
                if (intent.customLauncher != null) ProcessPhoenix.triggerRebirth(this, intent.customLauncher)
                else ProcessPhoenix.triggerRebirth(this)
            ResetService.TerminationIntent.Exit -> {
                Activity.forEach { it.finishAndRemoveTask() }
                Process.killProcess(Process.myPid())
            }
        }
    }

    override fun addOnBeforeTerminateListener(listener: Runnable): Disposable {
        onBeforeTerminateListeners.add(listener)
        return Disposable.fromRunnable { onBeforeTerminateListeners.remove(listener) }
    }

    override fun addOnTerminateListener(listener: Runnable): Disposable {
        onTerminateListeners.add(listener)
        return Disposable.fromRunnable { onTerminateListeners.remove(listener) }
    }
}
