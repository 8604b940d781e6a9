/*
 * Provides a startup handler whose embryo and lifecycle-upgrade hooks do nothing, while it still
 * builds lifecycle and service registries from the factory loaded by StartupBlastocyst. Its
 * properties initialize after the base constructor, so componentFactory is already set.
 */
package cz.dorvezo.startup

import android.content.ComponentName
import android.content.Context

internal class StartupExceptionBlastocyst @Throws(StartupException::class) constructor(
    context: Context,
) : StartupBlastocyst(context) {

    override val lifecycle: StartupLifecycle = StartupLifecycleRegistry(context, componentFactory)

    override val applicationServices: ApplicationServices = ApplicationServicesRegistry(context, componentFactory)

    override fun onEmbryoInitialized() {
        // no-op
    }

    override fun requireLifecycleUpgrade(
        targetState: StartupLifecycle.State,
        componentName: ComponentName,
    ) {
        // no-op
    }

    override fun tryLifecycleUpgrade(
        targetState: StartupLifecycle.State,
        componentName: ComponentName,
    ) {
        // no-op
    }
}
