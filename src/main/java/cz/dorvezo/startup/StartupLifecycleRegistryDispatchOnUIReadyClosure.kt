/*
 * Binds an observer to its onUIReady callback, run when invoked with a Context.
 */
package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchOnUIReadyClosure(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(context: Context): Unit {
        receiver.onUIReady(context)
    }
}
