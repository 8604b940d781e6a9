/*
 * Blastocyst used in a ProcessPhoenix restart process. It builds its lifecycle and service
 * registries but leaves every hook empty, so its state is never upgraded.
 */
package cz.dorvezo.startup

import android.content.ComponentName
import android.content.Context

class PhoenixBlastocyst @Throws(StartupException::class) constructor(
    context: Context
) : StartupBlastocyst(context) {
    private val lifecycleRegistry = StartupLifecycleRegistry(context, componentFactory)
    private val applicationServicesRegistry = ApplicationServicesRegistry(context, componentFactory)

    override val applicationServices: ApplicationServices get() = applicationServicesRegistry
    override val lifecycle: StartupLifecycle get() = lifecycleRegistry

    /**
     * Neither startup nor upgrade requests change the lifecycle in this process.
     */
    override fun onEmbryoInitialized() {}

    override fun tryLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName) {}

    override fun requireLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName) {}
}
