package cz.dorvezo.startup

import android.content.ComponentName
import cz.dorvezo.startup.meta.MetaDataHolder

/**
 * The startup state of the application: its [StartupLifecycle], its [ApplicationServices] and the
 * manifest meta-data. Components raise the lifecycle to the state they need before they use the app.
 */
interface StartupHandler {
    /**
     * Use tryLifecycleUpgrade when the caller can recover from a StartupException.
     * requireLifecycleUpgrade leaves any failure to StartupExceptionHandler.
     */
    val lifecycle: StartupLifecycle

    val applicationServices: ApplicationServices

    val metaDataHolder: MetaDataHolder

    /**
     * Upgrades the lifecycle to [targetState] for [componentName]; throws if a state cannot be reached.
     */
    @Throws(StartupException::class)
    fun tryLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName)

    /**
     * Upgrades the lifecycle to [targetState] for [componentName]; a failure ends in [StartupExceptionHandler].
     */
    fun requireLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName)
}
