/*
 * Implements the reset service as a no-op. It always reports running and never resetting. Listener
 * registrations return an already disposed handle without keeping the listener, and the dialog,
 * reset and terminate calls do nothing.
 */
package cz.dorvezo.softphone.lifecycle

import android.content.Context
import cz.dorvezo.commons.Disposable
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.startup.ApplicationServices

class ResetServiceImpl: ApplicationServices.ServiceImpl(), ResetService {
    override val isRunning: Boolean
        get() = true

    override fun addOnBeforeTerminateListener(listener: Runnable): Disposable = Disposable.disposed()

    override fun addOnTerminateListener(listener: Runnable): Disposable = Disposable.disposed()

    override fun showResetAppDialog(context: Context) = Unit

    override fun doResetIfNeeded(context: Context) = false

    override val isResetting: Boolean = false

    override fun requestReset() = Unit

    override fun resetIfRequested() = Unit

    override fun terminate(intent: ResetService.TerminationIntent) = Unit
}
