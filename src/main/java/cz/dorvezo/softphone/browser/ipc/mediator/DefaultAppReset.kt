package cz.dorvezo.softphone.browser.ipc.mediator

import android.content.Context
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.startup.Embryo

/**
 * Implements [IPCCapability.AppReset] by showing the "Reset App" dialog.
 */
class DefaultAppReset(
    private val context: Context
) : IPCCapability.AppReset {
    override fun onResetApp() {
        // Only asks ResetService to show the dialog, using the context given at construction.
        Embryo.getService(ResetService::class.java).showResetAppDialog(context)
    }
}
