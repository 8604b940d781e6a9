package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchStateChangeClosure1x1(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(lifecycleOwner: Context): Unit {
        receiver.onCreated(lifecycleOwner)
    }
}
