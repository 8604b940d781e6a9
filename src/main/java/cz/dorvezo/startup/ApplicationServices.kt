package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.ali.sm.ServiceBase
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.libsoftphone.support.SDKServices

/**
 * Registry of the application services.
 *
 * Services are registered through the [ServiceRegistrar] of the [ComponentFactory] and are accessed
 * in locator pattern.
 */
interface ApplicationServices {

    /**
     * Base interface of the application services.
     */
    interface Service: ServiceBase<Service>

    /**
     * Each level is initialized by ApplicationBlastocyst from the before-callback of the same
     * name.
     */
    enum class RuntimeLevel {
        /**
         * Persistent runtime level of services.
         *
         * Initialized before [StartupLifecycleObserver.onPersistentServicesStarted].
         */
        Persistent,

        /**
         * Initialization runtime level of services.
         *
         * Initialized before [StartupLifecycleObserver.onInitServicesStarted].
         */
        Init,


        /**
         * Runtime level of services.
         *
         * Initialized before [StartupLifecycleObserver.onRuntimeServicesStarted].
         */
        Runtime
    }

    /**
     * Convenient base for application service implementations
     */
    abstract class ServiceImpl: cz.dorvezo.ali.sm.ServiceImpl<Service>() {

        /**
         * Called when the persistent services are started.
         */
        protected open fun onPersistentServicesStarted( resolver: ServiceResolver<Service> ) {}

        /**
        * Called when the init services are started.
        */
        protected open fun onInitServicesStarted( resolver: ServiceResolver<Service> ) {}

        /**
         * Called when the SDK is loaded, with the resolver of the SDK services.
         */
        protected open fun onSDKServicesStarted( resolver: ServiceResolver<SDKServices.Service> ) {}

        /**
         * Called when the runtime services are started.
         */
        protected open fun onRuntimeServicesStarted( resolver: ServiceResolver<Service>  ) {}

    /**
     * The observer is disposed when the service stops, so none of these hooks fire after that. All
     * non-SDK hooks get the resolver captured here.
     */
    override fun acquireDependencies(resolver: ServiceResolver<Service>) {
        disposeWhenStopped(Embryo.startupHandler.lifecycle.observe(object : DefaultStartupLifecycleObserver {

                override fun onPersistentServicesStarted(context: Context) {
                    this@ServiceImpl.onPersistentServicesStarted(resolver)
                }
                override fun onSDKLoaded(context: Context) {
                    // The SDK hook receives the SDK services resolver, not this registry's
                    // resolver. It is fetched each time the event arrives.
                    this@ServiceImpl.onSDKServicesStarted( SDKServices.getLifecyclingServiceManagerUnsafe().serviceResolver )
                }
                override fun onInitServicesStarted(context: Context) {
                    this@ServiceImpl.onInitServicesStarted(resolver)
                }
                override fun onRuntimeServicesStarted(context: Context) {
                    this@ServiceImpl.onRuntimeServicesStarted(resolver)
                }
            }))
        }
        /**
         * Lets a service write resolver<SomeService>() instead of
         * resolver.getService(SomeService::class.java). The reified T supplies the class at the
         * call site.
         */
        inline operator fun <reified T: Service> ServiceResolver<Service>.invoke(): T = this.getService(T::class.java)
    }

    /**
     * Returns the service of the given class; throws if the service is not available.
     */
    fun <T: Service> getService( serviceClass: Class<T> ): T

    /**
     * Returns true if the service is available.
     */
    fun <T: Service> isServiceReady( serviceClass: Class<T> ): Boolean
}
