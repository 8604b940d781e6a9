package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchStateChangeClosure1x3(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(lifecycleOwner: Context): Unit {
        receiver.onUIReady(lifecycleOwner)
    }
}
