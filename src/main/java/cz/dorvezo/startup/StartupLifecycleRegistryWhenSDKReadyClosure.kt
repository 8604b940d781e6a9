package cz.dorvezo.startup

import android.content.Context

// The observer of StartupLifecycleRegistry.whenSDKReady: runs the callback when the lifecycle reaches SDKReady.
internal class StartupLifecycleRegistryWhenSDKReadyClosure(
    private val callback: (Context) -> Unit,
): DefaultStartupLifecycleObserver {
    /**
     * Only this hook is overridden, so the callback runs each time SDKReady is dispatched to this
     * observer.
     */
    override fun onSDKReady(context: Context) {
        callback(context)
    }
}
