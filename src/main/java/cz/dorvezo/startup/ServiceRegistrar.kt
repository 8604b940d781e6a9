/*
 * Defines the contract for adding services to the application. An implementation receives a
 * Context and a ServiceBundle and calls the bundle's add, or its invoke shorthand, once for each
 * service class and its factory.
 */
package cz.dorvezo.startup

import android.content.Context

import kotlin.reflect.KClass

/**
 * Robust way to inject additional services into embryo
 */
interface ServiceRegistrar {
    /**
     * Pairs a service interface with a factory lambda that builds its implementation at the given
     * runtime level.
     */
    data class ServiceBinding<T, R>(
        val runtimeLevel:       ApplicationServices.RuntimeLevel,
        val serviceClass:       Class<T>,
        val serviceInstance:    () -> R
    ) where T : ApplicationServices.Service, R : ApplicationServices.ServiceImpl

    interface ServiceBundle {
        /**
         * Lets Kotlin callers write bundle(ServiceClass::class) { impl } by forwarding the Java
         * class to add.
         */
        operator fun <T, R> invoke(
            serviceClass: KClass<T>, service: () -> R
        )
            where T : ApplicationServices.Service, R : ApplicationServices.ServiceImpl
        {
            add(serviceClass.java, service)
        }

        /**
         * Returns the bundle so that calls can be chained.
         */
        fun <T, R> add(
            serviceClass: Class<T>,
            service:      () -> R
        ): ServiceBundle
            where T : ApplicationServices.Service, R : ApplicationServices.ServiceImpl
    }

    fun registerServices(
        context: Context,
        serviceBundle: ServiceBundle,
    )
}
