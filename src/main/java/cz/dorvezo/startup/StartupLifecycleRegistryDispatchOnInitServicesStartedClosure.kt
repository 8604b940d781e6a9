/*
 * Binds an observer to its onInitServicesStarted callback, run when invoked with a Context.
 */
package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchOnInitServicesStartedClosure(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(context: Context): Unit {
        receiver.onInitServicesStarted(context)
    }
}
