/*
 * Gives every StartupLifecycleObserver callback an empty body, so implementors override only the
 * stages they react to. Each stage has a before, main and after callback; ApplicationBlastocyst,
 * for example, uses only the Before hooks of the three service stages.
 */
package cz.dorvezo.startup

import android.content.Context

/**
 * The extension of [StartupLifecycleObserver] with default, empty implementation of all callbacks.
 * Avoids repeating empty methods.
 */
interface DefaultStartupLifecycleObserver: StartupLifecycleObserver {
    override fun onBeforeCreated(context: Context) {}

    override fun onCreated(context: Context) {}

    override fun onAfterCreated(context: Context) {}

    override fun onBeforeUIReady(context: Context) {}

    override fun onUIReady(context: Context) {}

    override fun onAfterUIReady(context: Context) {}

    override fun onBeforeProvisioned(context: Context) {}

    override fun onProvisioned(context: Context) {}

    override fun onAfterProvisioned(context: Context) {}

    override fun onBeforeReady(context: Context) {}

    override fun onReady(context: Context) {}

    override fun onAfterReady(context: Context) {}

    override fun onBeforeSDKLoaded(context: Context) {}

    /**
     * ApplicationServices.ServiceImpl overrides this to pass the SDK service resolver to
     * onSDKServicesStarted.
     */
    override fun onSDKLoaded(context: Context) {}

    override fun onAfterSDKLoaded(context: Context) {}

    /**
     * ApplicationBlastocyst overrides this to initialize the Persistent service level, which
     * RuntimeLevel documents as happening before onPersistentServicesStarted.
     */
    override fun onBeforePersistentServicesStarted(context: Context) {}

    override fun onPersistentServicesStarted(context: Context) {}

    override fun onAfterPersistentServicesStarted(context: Context) {}

    override fun onBeforeInitServicesStarted(context: Context) {}

    override fun onInitServicesStarted(context: Context) {}

    override fun onAfterInitServicesStarted(context: Context) {}

    override fun onBeforeSDKReady(context: Context) {}

    override fun onSDKReady(context: Context) {}

    override fun onAfterSDKReady(context: Context) {}

    /**
     * ApplicationBlastocyst overrides this in the same way for the Runtime level.
     */
    override fun onBeforeRuntimeServicesStarted(context: Context) {}

    override fun onRuntimeServicesStarted(context: Context) {}

    override fun onAfterRuntimeServicesStarted(context: Context) {}
}
