package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.startup.StartupLifecycle.State

// Picks the observer's callback matching the state being entered.
internal class StartupLifecycleRegistryDispatchStateChangeClosure(private val state: State): (StartupLifecycleObserver) -> ((Context) -> Unit) {
    override fun invoke(receiver: StartupLifecycleObserver): (Context) -> Unit = when(state) {
        State.Created -> { lifecycleOwner -> receiver.onCreated(lifecycleOwner) }
        State.PersistentServicesStarted -> { lifecycleOwner -> receiver.onPersistentServicesStarted(lifecycleOwner) }
        State.UIReady -> { lifecycleOwner -> receiver.onUIReady(lifecycleOwner) }
        State.SDKLoaded -> { lifecycleOwner -> receiver.onSDKLoaded(lifecycleOwner) }
        State.InitServicesStarted -> { lifecycleOwner -> receiver.onInitServicesStarted(lifecycleOwner) }
        State.SDKReady -> { lifecycleOwner -> receiver.onSDKReady(lifecycleOwner) }
        State.Provisioned -> { lifecycleOwner -> receiver.onProvisioned(lifecycleOwner) }
        State.RuntimeServicesStarted -> { lifecycleOwner -> receiver.onRuntimeServicesStarted(lifecycleOwner) }
        State.Ready -> { lifecycleOwner -> receiver.onReady(lifecycleOwner) }
        else -> throw StartupException("Tried to change state to $state")
    }
}
