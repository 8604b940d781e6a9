/*
 * Tracks the device's current network and sends gained, changed and lost events to three separate
 * listener sets. Once started, it subscribes to SDK network-change callbacks and feeds in the
 * SDK's present network straight away, so a network that is already up is reported as gained from
 * the initial None state. Each registration also replays the current state to the new listener
 * where that state applies.
 */
package cz.dorvezo.network

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.internal.ListenerHolder
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.ApplicationServices

class NetworkServiceImpl : ApplicationServices.ServiceImpl(), NetworkService {
    private lateinit var sdkListenersService: SDKListenersService

    private val networkGainedListeners = ListenerHolder<(network: Network) -> Unit>()
    private val networkLostListeners = ListenerHolder<() -> Unit>()
    private val networkChangedListeners = ListenerHolder<(network: Network) -> Unit>()


    override fun isConnected(): Boolean = currentKnownNetwork != Network.None

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)

        sdkListenersService = resolver.getService(SDKListenersService::class.java)
    }

    override fun registerOnConnectivityGainedListener(listener: (Network?) -> Unit): Disposable {
        if (currentKnownNetwork != Network.None) {
            listener(currentKnownNetwork)
        }
        return networkGainedListeners.add(listener)
    }

    override fun registerOnConnectivityLostListener(listener: () -> Unit): Disposable {
        if (currentKnownNetwork == Network.None) {
            listener()
        }
        return networkLostListeners.add(listener)
    }

    /**
     * Unlike the other two, this replays every time, so the listener's first call may carry
     * Network.None.
     */
    override fun registerOnNetworkChangedListener(listener: (Network) -> Unit): Disposable {
        listener(currentKnownNetwork)
        return networkChangedListeners.add(listener)
    }

    override fun onServiceStarted() {
        disposeWhenStopped(sdkListenersService.register(onNetworkChanged))

        onNetworkChanged.onNetworkChangeDetected(Instance.Network.get())
    }


    private var currentKnownNetwork: Network = Network.None


    /**
     * Compares the previous and new network before storing the new one. None to a network fires
     * gained, and a network to a network fires changed, even when the same network is reported
     * again. A network to None fires lost, and None to None fires nothing.
     */
    private val onNetworkChanged = Listeners.OnNetworkChangeDetected { network: Network ->

        when {
            currentKnownNetwork == Network.None && network != Network.None -> {
                networkGainedListeners.apply { gained -> gained(network) }
            }

            currentKnownNetwork != Network.None && network != Network.None -> {
                networkChangedListeners.apply { changed -> changed(network) }
            }

            currentKnownNetwork != Network.None && network == Network.None -> {
                networkLostListeners.apply { lost -> lost() }
            }

            else -> Unit
        }

        // Stored only after the listeners have run, so during their calls isConnected still
        // reports the old state.
        currentKnownNetwork = network
    }
}
