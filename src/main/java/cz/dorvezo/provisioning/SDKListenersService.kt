package cz.dorvezo.provisioning

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The app's listeners of the SDK: the SDK reports to [listeners] from the time it is loaded.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface SDKListenersService : ApplicationServices.Service {
    /**
     * The one object the SDK calls. Each call goes on to the objects passed to register() until
     * their Disposable is disposed.
     */
    val listeners: Listeners

    /**
     * Registers an object implementing any of the [Listeners] callback interfaces.
     */
    fun register(listener: Listeners.Any): Disposable

    /**
     * Reports an event to the registered listeners, as the SDK does.
     */
    fun invokeEvent(event: (Listeners) -> Unit)
}
