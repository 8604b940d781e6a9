/*
 * Backs ApplicationServices with a StagingServiceManager. initLevel registers the registrar's
 * bindings for one runtime level, then has the manager initialize that level, while getService and
 * isServiceReady delegate their lookups to the manager.
 */
package cz.dorvezo.startup

import android.content.Context

/**
 * Implementation of [ApplicationServices] that registers the services provided by the
 * [ServiceRegistrar] of the [ComponentFactory] level by level.
 */
internal class ApplicationServicesRegistry( private val context: Context, componentFactory: ComponentFactory):  ApplicationServices {

    /**
     * Lazy, so componentFactory.serviceRegistrar is read on the first initLevel call; when it is
     * null, no bindings are registered.
     */
    private val serviceRegistrarProvider: ServiceRegistrarProvider? by lazy { componentFactory.serviceRegistrar?.let { ServiceRegistrarProvider(context, it ) } }

    private val stagingServiceManager = StagingServiceManager<ApplicationServices.Service, ApplicationServices.ServiceImpl>(context)

    override fun <T: ApplicationServices.Service> getService(serviceClass: Class<T>): T = stagingServiceManager.get(serviceClass)
    override fun <T: ApplicationServices.Service> isServiceReady(serviceClass: Class<T>): Boolean = stagingServiceManager.has(serviceClass)

    /**
     * Initialize services in a defined level
     */
    fun initLevel(level: ApplicationServices.RuntimeLevel) {
        serviceRegistrarProvider?.let {
            it.getBindingsFor(level).forEach {
                stagingServiceManager.register(it.serviceClass, it.serviceInstance.invoke())
            }
        }

        // Runs even without a registrar, so the level is still initialized.
        stagingServiceManager.initLevel(context, level)
    }
}
