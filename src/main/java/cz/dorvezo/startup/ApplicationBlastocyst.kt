/*
 * Bootstraps application startup: builds a lifecycle registry and a service registry from the
 * inherited componentFactory and observes its own lifecycle. After the embryo is initialized it
 * requires an upgrade to UIReady. Each Before hook of the Persistent, Init and Runtime service
 * stages initializes that service level. A StartupException from a required upgrade is logged and
 * handed to StartupExceptionHandler.
 */
package cz.dorvezo.startup

import android.content.ComponentName
import android.content.Context
import cz.dorvezo.ali.Log

/**
 * Initializes the Startup facilities for the Android application.
 *
 * Application services are registered level by level from the service registrar of the [ComponentFactory].
 */
internal class ApplicationBlastocyst( context : Context):

    StartupBlastocyst(context),
    DefaultStartupLifecycleObserver
{
    companion object {
        @JvmStatic
        private val LOG = Embryo.createLog(ApplicationBlastocyst::class.java)
    }

    // Kotlin runs init blocks and property initializers in source order, so the handler is
    // attached before the registries are built. On API 33 a second instance throws here, because
    // the default handler is already wrapped.
    init {
        Api33CannotDeliverBroadcastExceptionHandler.attachToThread()
    }

    private val lifecycleRegistry = StartupLifecycleRegistry(context, componentFactory)
    private val applicationServicesRegistry = ApplicationServicesRegistry(context, componentFactory)


    // Must stay below the lifecycleRegistry property, or the field would still be unset when
    // observeForever runs.
    init {
        // Observe own lifecycle to initialize the service levels
        lifecycleRegistry.observeForever(this)
    }

    override val lifecycle: StartupLifecycle get() = lifecycleRegistry
    override val applicationServices: ApplicationServices get() = applicationServicesRegistry

    // componentName is unused here, and any exception from upgradeState reaches the caller.
    override fun tryLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName )
    {
        lifecycleRegistry.upgradeState(targetState)
    }


    override fun requireLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName )
    {
        try {
            tryLifecycleUpgrade(targetState, componentName )
        } catch(ex: StartupException)
        {
            LOG.error( "Startup error while upgrading lifecycle to ${targetState.name}; For ${componentName}; Reason: ${ex}" )
            StartupExceptionHandler.onStartupException(this,  ex, "During generic upgrade to ${targetState.name} for ${componentName}" )
        }
    }

    override fun onEmbryoInitialized() {
        // Upgrades the lifecycle up to the UIReady state
        requireLifecycleUpgrade( StartupLifecycle.State.UIReady, ComponentName(this, ApplicationBlastocyst::class.java) )
    }

    override fun onBeforePersistentServicesStarted(context: Context) {
        applicationServicesRegistry.initLevel(ApplicationServices.RuntimeLevel.Persistent)
    }

    override fun onBeforeInitServicesStarted(context: Context) {
        applicationServicesRegistry.initLevel(ApplicationServices.RuntimeLevel.Init)
    }

    override fun onBeforeRuntimeServicesStarted(context: Context) {
        applicationServicesRegistry.initLevel(ApplicationServices.RuntimeLevel.Runtime)
    }

}
