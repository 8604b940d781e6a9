package cz.dorvezo.startup

import android.content.Context

internal class StartupLifecycleRegistryDispatchStateChangeClosure1x7(private val receiver: StartupLifecycleObserver): (Context) -> Unit {
    override fun invoke(lifecycleOwner: Context): Unit {
        receiver.onProvisioned(lifecycleOwner)
    }
}
