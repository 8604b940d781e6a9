/*
 * Lets code react to each step of startup, with three hooks per lifecycle state: a before, an on
 * and an after hook. There are nine states in all, Created through Ready, and Morula has no hooks.
 * Every hook has an empty default body, so an implementer overrides only the steps it cares about.
 * Any hook may throw StartupException.
 */
package cz.dorvezo.startup

import android.content.Context

public interface StartupLifecycleObserver {
    @Throws(StartupException::class) public fun onBeforeCreated(context: Context) {}
    @Throws(StartupException::class) public fun onBeforePersistentServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeUIReady(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeSDKLoaded(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeInitServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeSDKReady(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeProvisioned(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeRuntimeServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onBeforeReady(context: Context) {}

    /**
     * The on hooks have the same names as the lifecycle states, with an "on" prefix.
     */
    @Throws(StartupException::class) public fun onCreated(context: Context) {}
    @Throws(StartupException::class) public fun onPersistentServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onUIReady(context: Context) {}
    @Throws(StartupException::class) public fun onSDKLoaded(context: Context) {}
    @Throws(StartupException::class) public fun onInitServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onSDKReady(context: Context) {}
    @Throws(StartupException::class) public fun onProvisioned(context: Context) {}
    @Throws(StartupException::class) public fun onRuntimeServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onReady(context: Context) {}

    /**
     * After hooks carry the same per-state set and the same empty defaults as the two groups
     * above.
     */
    @Throws(StartupException::class) public fun onAfterCreated(context: Context) {}
    @Throws(StartupException::class) public fun onAfterPersistentServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onAfterUIReady(context: Context) {}
    @Throws(StartupException::class) public fun onAfterSDKLoaded(context: Context) {}
    @Throws(StartupException::class) public fun onAfterInitServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onAfterSDKReady(context: Context) {}
    @Throws(StartupException::class) public fun onAfterProvisioned(context: Context) {}
    @Throws(StartupException::class) public fun onAfterRuntimeServicesStarted(context: Context) {}
    @Throws(StartupException::class) public fun onAfterReady(context: Context) {}
}
