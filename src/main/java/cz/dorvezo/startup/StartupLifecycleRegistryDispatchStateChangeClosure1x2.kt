package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchStateChangeClosure1x2(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(lifecycleOwner: Context): Unit {
        receiver.onPersistentServicesStarted(lifecycleOwner)
    }
}
