package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchStateChangeClosure1x6(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(lifecycleOwner: Context): Unit {
        receiver.onSDKReady(lifecycleOwner)
    }
}
