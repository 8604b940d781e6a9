/*
 * A closure built once for a target state and then applied to each observer, yielding a
 * Context-taking function for the caller to run; a state with no matching branch throws
 * StartupException instead.
 */
package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.startup.StartupLifecycle.State

// Picks the observer's "before" callback matching the state being entered.
internal class StartupLifecycleRegistryDispatchBeforeStateChangeClosure(private val state: State): (StartupLifecycleObserver) -> ((Context) -> Unit) {
    /**
     * Returns a bound method reference, so no callback runs until the caller supplies a Context.
     */
    override fun invoke(observer: StartupLifecycleObserver): (Context) -> Unit = when(state) {
        State.Created -> observer::onBeforeCreated
        State.PersistentServicesStarted -> observer::onBeforePersistentServicesStarted
        State.UIReady -> observer::onBeforeUIReady
        State.SDKLoaded -> observer::onBeforeSDKLoaded
        State.InitServicesStarted -> observer::onBeforeInitServicesStarted
        State.SDKReady -> observer::onBeforeSDKReady
        State.Provisioned -> observer::onBeforeProvisioned
        State.RuntimeServicesStarted -> observer::onBeforeRuntimeServicesStarted
        // Any State value not listed above falls through to the throwing else branch.
        State.Ready -> observer::onBeforeReady
        else -> throw StartupException("Tried to change state to $state")
    }
}
