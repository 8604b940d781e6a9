/*
 * Connects the SDK to the app's startup lifecycle through a single observer. When the SDK is
 * loaded, the observer initialises SDKServices and then the SDK instance, passing it the listeners
 * held by the listener service. Once provisioning is done, it hands the provisioning XML to the
 * instance. The companion initialiser registers the app's video processor and tracking
 * implementations with SDKServices when the class is first initialised.
 */
package cz.dorvezo.softphone.app

import android.content.Context
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.media.VideoProcessorService
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.media.VideoProcessorServiceImpl
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.tracking.SoftphoneTrackingImpl
import cz.dorvezo.startup.DefaultStartupLifecycleObserver
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.ObserverRegistrar
import cz.dorvezo.startup.StartupException

/**
 * Loads the SDK at SDKLoaded, with the app's listeners, and hands it the provisioning at Provisioned.
 */
open class GuiSoftphoneObserverRegistrar : ObserverRegistrar {

    /**
     * Each call adds a new observer to the bundle, so registering twice runs both steps twice.
     */
    override fun registerStartupObserver(observerBundle: ObserverRegistrar.ObserverBundle) {
        observerBundle.add(SDKStartupObserver())
    }

    private companion object {
        init {
            // the app's implementations of SDK services, registered before the SDK starts its services
            SDKServices.registerServices { registry ->
                registry.register(VideoProcessorService::class.java) { VideoProcessorServiceImpl() }
                    .register(TrackingService::class.java) { SoftphoneTrackingImpl() }
            }
        }
    }

    private class SDKStartupObserver : DefaultStartupLifecycleObserver {

        override fun onSDKLoaded(context: Context) {
            SDKServices.init(context)
            // SDKServices.init runs before Instance.init, and the instance receives whatever
            // listeners the listener service provides at this point.
            Instance.init(context, Embryo.getService<SDKListenersService>().listeners)
        }

        @Throws(StartupException::class)
        override fun onProvisioned(context: Context) {
            // When provisioning XML is missing, startup stops with a StartupException instead of
            // provisioning the instance with nothing.
            val provisioningXml = Embryo.getService<ProvisioningService>().getProvisioningXml()
                ?: throw StartupException("Cannot start the SDK without provisioning")
            Instance.provision(provisioningXml)
        }
    }
}
