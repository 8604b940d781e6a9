/*
 * Binds an observer to its onSDKReady callback, run when invoked with a Context.
 */
package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchOnSDKReadyClosure(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(context: Context): Unit {
        receiver.onSDKReady(context)
    }
}
