/*
 * Declares the contract for ending or restarting the app at the Init runtime level: run and reset
 * state, requesting and performing a reset, terminating with an Exit or Restart intent, and
 * registering listeners for before and after termination, each returning a Disposable.
 */
package cz.dorvezo.lifecycle

import android.content.Context
import android.content.Intent

import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Service to stop application
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface ResetService : ApplicationServices.Service {
    sealed interface TerminationIntent {
        object Exit : TerminationIntent
        class Restart(val customLauncher: Intent?) : TerminationIntent
    }

    val isRunning: Boolean
    val isResetting: Boolean

    fun resetIfRequested()

    fun doResetIfNeeded(context: Context): Boolean
    fun showResetAppDialog(context: Context)
    fun requestReset()
    fun terminate(intent: TerminationIntent)

    fun addOnBeforeTerminateListener(listener: Runnable): Disposable
    fun addOnTerminateListener(listener: Runnable): Disposable
}
