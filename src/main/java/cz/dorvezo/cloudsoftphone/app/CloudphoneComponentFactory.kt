package cz.dorvezo.cloudsoftphone.app

import cz.dorvezo.startup.ComponentFactory

/**
 * The components of the Cloud Softphone build; named by the manifest meta-data `cz.dorvezo.component_factory`.
 */
class CloudphoneComponentFactory : ComponentFactory {
    /**
     * One service and one observer registrar per factory.
     */
    override val serviceRegistrar = CloudphoneServiceRegistrar()

    override val observerRegistrar = CloudphoneObserverRegistrar()
}
