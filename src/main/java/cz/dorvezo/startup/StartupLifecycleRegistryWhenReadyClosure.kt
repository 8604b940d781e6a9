package cz.dorvezo.startup

import android.content.Context

// The observer of StartupLifecycleRegistry.whenReady: runs the callback when the lifecycle reaches Ready.
internal class StartupLifecycleRegistryWhenReadyClosure(
    private val callback: (Context) -> Unit,
): DefaultStartupLifecycleObserver {
    /**
     * Only this hook is overridden, so the callback runs each time Ready is dispatched to this
     * observer.
     */
    override fun onReady(context: Context) {
        callback(context)
    }
}
