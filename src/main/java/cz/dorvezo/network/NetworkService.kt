package cz.dorvezo.network

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The network the SDK is connected through, and listeners of its changes.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface NetworkService : ApplicationServices.Service {
    /**
     * Each listener below also fires at once when the current state matches. Disposing the
     * returned object removes it.
     */
    fun isConnected(): Boolean

    /**
     * The listener is called now when connected, and whenever a network comes after none.
     */
    fun registerOnConnectivityGainedListener(listener: (Network?) -> Unit): Disposable

    /**
     * The listener is called now when not connected, and whenever the last network goes.
     */
    fun registerOnConnectivityLostListener(listener: () -> Unit): Disposable

    /**
     * The listener is called now, and whenever a network replaces another.
     */
    fun registerOnNetworkChangedListener(listener: (Network) -> Unit): Disposable
}
