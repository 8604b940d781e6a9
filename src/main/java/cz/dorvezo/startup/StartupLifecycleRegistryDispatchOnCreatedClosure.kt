/*
 * Binds an observer to its onCreated callback, run when invoked with a Context.
 */
package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchOnCreatedClosure(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(context: Context): Unit {
        receiver.onCreated(context)
    }
}
