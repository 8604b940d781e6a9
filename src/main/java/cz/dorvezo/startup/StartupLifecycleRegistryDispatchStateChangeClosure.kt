package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.startup.StartupLifecycle.State

// Picks the observer's callback matching the state being entered.
internal class StartupLifecycleRegistryDispatchStateChangeClosure(private val state: State): (StartupLifecycleObserver) -> ((Context) -> Unit) {
    override fun invoke(receiver: StartupLifecycleObserver): (Context) -> Unit = when(state) {
        State.Created -> StartupLifecycleRegistryDispatchStateChangeClosure1x1(receiver)
        State.PersistentServicesStarted -> StartupLifecycleRegistryDispatchStateChangeClosure1x2(receiver)
        State.UIReady -> StartupLifecycleRegistryDispatchStateChangeClosure1x3(receiver)
        State.SDKLoaded -> StartupLifecycleRegistryDispatchStateChangeClosure1x4(receiver)
        State.InitServicesStarted -> StartupLifecycleRegistryDispatchStateChangeClosure1x5(receiver)
        State.SDKReady -> StartupLifecycleRegistryDispatchStateChangeClosure1x6(receiver)
        State.Provisioned -> StartupLifecycleRegistryDispatchStateChangeClosure1x7(receiver)
        State.RuntimeServicesStarted -> StartupLifecycleRegistryDispatchStateChangeClosure1x8(receiver)
        State.Ready -> { lifecycleOwner -> receiver.onReady(lifecycleOwner) }
        else -> throw StartupException("Tried to change state to $state")
    }
}
