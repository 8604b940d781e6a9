package cz.dorvezo.startup

import android.content.Context

/**
 * Collects the bindings of a [ServiceRegistrar], each at the runtime level of its service interface.
 * A service bound again (by a subclass registrar) replaces the earlier binding.
 */
internal class ServiceRegistrarProvider(context: Context, registrar: ServiceRegistrar) {
    /**
     * Keyed by service interface. Rebinding an interface replaces its value but keeps its first
     * position in the order.
     */
    private val bindings = LinkedHashMap<Class<*>, ServiceRegistrar.ServiceBinding<*, *>>()

    init {
        registrar.registerServices(context, object : ServiceRegistrar.ServiceBundle {
            override fun <T, R> add(serviceClass: Class<T>, service: () -> R): ServiceRegistrar.ServiceBundle
                where T : ApplicationServices.Service, R : ApplicationServices.ServiceImpl {
                // The level is read from the service interface at binding time. The implementation
                // is not created here; the factory only runs later.
                bindings[serviceClass] = ServiceRegistrar.ServiceBinding(
                    StagingServiceManager.getRuntimeLevel(serviceClass), serviceClass, service)
                // Returned so that bindings can be chained.
                return this
            }
        })
    }

    /**
     * The bindings of one level, in the order their interfaces were first bound, or empty.
     */
    fun getBindingsFor(level: ApplicationServices.RuntimeLevel): List<ServiceRegistrar.ServiceBinding<*, *>> =
        bindings.values.filter { it.runtimeLevel == level }
}
