package cz.dorvezo.startup

import android.content.Context

// The observer of StartupLifecycleRegistry.whenUIReady: runs the callback when the lifecycle reaches UIReady.
internal class StartupLifecycleRegistryWhenUIReadyClosure(
    private val callback: (Context) -> Unit,
): DefaultStartupLifecycleObserver {
    /**
     * Only this hook is overridden, so the callback runs each time UIReady is dispatched to this
     * observer.
     */
    override fun onUIReady(context: Context) {
        callback(context)
    }
}
