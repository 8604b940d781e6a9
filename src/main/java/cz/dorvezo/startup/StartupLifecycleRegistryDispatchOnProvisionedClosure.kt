/*
 * Binds an observer to its onProvisioned callback, run when invoked with a Context.
 */
package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchOnProvisionedClosure(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(context: Context): Unit {
        receiver.onProvisioned(context)
    }
}
