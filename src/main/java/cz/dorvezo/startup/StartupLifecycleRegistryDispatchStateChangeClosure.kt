/*
 * Maps one lifecycle state to a deferred observer call. Invoking the closure with an observer only
 * picks the callback and returns a (Context) -> Unit, which the caller runs later, so choosing the
 * callback and running it are separate steps.
 */
package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.startup.StartupLifecycle.State

// Picks the observer's callback matching the state being entered.
internal class StartupLifecycleRegistryDispatchStateChangeClosure(private val state: State): (StartupLifecycleObserver) -> ((Context) -> Unit) {
    /**
     * A state not listed here throws StartupException when the callback is picked, before any
     * observer callback has run.
     */
    override fun invoke(receiver: StartupLifecycleObserver): (Context) -> Unit = when(state) {
        State.Created -> StartupLifecycleRegistryDispatchOnCreatedClosure(receiver)
        State.PersistentServicesStarted -> StartupLifecycleRegistryDispatchOnPersistentServicesStartedClosure(receiver)
        State.UIReady -> StartupLifecycleRegistryDispatchOnUIReadyClosure(receiver)
        State.SDKLoaded -> StartupLifecycleRegistryDispatchOnSDKLoadedClosure(receiver)
        State.InitServicesStarted -> StartupLifecycleRegistryDispatchOnInitServicesStartedClosure(receiver)
        State.SDKReady -> StartupLifecycleRegistryDispatchOnSDKReadyClosure(receiver)
        State.Provisioned -> StartupLifecycleRegistryDispatchOnProvisionedClosure(receiver)
        State.RuntimeServicesStarted -> StartupLifecycleRegistryDispatchOnRuntimeServicesStartedClosure(receiver)
        State.Ready -> { context -> receiver.onReady(context) }
        else -> throw StartupException("Tried to change state to $state")
    }
}
