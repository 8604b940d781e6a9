/*
 * Static bridge, called from native code, that subscribes native callbacks to the network
 * service's LiveData of per-network properties and answers address and network-handle questions.
 * addObserver wraps each OnNetworkParametersChanged in a LiveData observer and stores the pair in
 * sObserverIdentityMap, so removeObserver can unsubscribe that exact wrapper; adding the same
 * callback twice is ignored. Interface and name-server lists come from the service's current
 * snapshot. The socket-network and handle lookups query ConnectivityManager directly and fall back
 * to false or 0 below API 23.
 */
package cz.dorvezo.ali.net;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkLog;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkProps;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkService;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Our own observer observing changes in network parameters. This is proxy
 * between us and network service.
 */
public final class NetworkStateObserver {
    private static final Log LOG = NetworkLog.createLog(NetworkStateObserver.class);

    /**
     * Keyed by reference rather than equals, so two equal but distinct callbacks each get their
     * own LiveData observer. The value is the wrapper created in addObserver, which is needed
     * later to unsubscribe the same object.
     */
    private static final Map<OnNetworkParametersChanged, Observer<Map<Network, NetworkProps>>> sObserverIdentityMap =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private NetworkStateObserver() {
        // Empty constructor
    }

    @JNI
    private static void addObserver(@NonNull OnNetworkParametersChanged observer) {
        if (sObserverIdentityMap.containsKey(observer)) {
            // Already added to the observer
            return;
        }
        Observer<Map<Network, NetworkProps>> androidObserver = createObserver(observer);
        sObserverIdentityMap.put(observer, androidObserver);
        LOG.info("Adding observer %s", observer);
        // observeForever keeps the wrapper subscribed regardless of any lifecycle, so it stays
        // subscribed until removeObserver is called.
        SDKServices.get(NetworkService.class).getNetworkPropsLiveData().observeForever(androidObserver);
    }

    @JNI
    private static void removeObserver(@NonNull OnNetworkParametersChanged observer) {
        // The entry is removed first, so a second call for the same callback finds null and does
        // nothing. Failures while unsubscribing are only logged and never propagate back to the
        // caller.
        Observer<Map<Network, NetworkProps>> androidObserver = sObserverIdentityMap.remove(observer);
        if (androidObserver != null) {
            try {
                LOG.info("Removing observer %s", observer);
                SDKServices.get(NetworkService.class).getNetworkPropsLiveData().removeObserver(androidObserver);
            } catch (final Exception e) {
                LOG.warning("Failed to remove observer %s: %s", observer, e);
            }
        }
    }

    private static Observer<Map<Network, NetworkProps>> createObserver(@NonNull OnNetworkParametersChanged observer) {
        // The changed map itself is dropped; the callback runs with no arguments and only learns
        // that something changed.
        return map -> {
            LOG.debug("Network props changed, notifying observer");
            observer.run();
        };
    }

    @JNI
    public static List<InterfaceInfo> getNetworkInterfaces() {
        return SDKServices.get(NetworkService.class).getNetworkSnapshot().getNetworkInterfaces();
    }

    @JNI
    public static List<InetAddress> getNameServers() {
        return SDKServices.get(NetworkService.class).getNetworkSnapshot().getNameServers();
    }

    /**
     * Returns true only on API 23 or later, when the active network is connected Wi-Fi and the
     * given address is assigned to some network with cellular transport. Example: with Wi-Fi
     * active and mobile data holding address A, asking for A gives true and asking for the Wi-Fi
     * address gives false. With mobile data off no network matches, so the result is false.
     */
    @JNI
    public static boolean shouldSetSocketNetwork(@NonNull InetAddress desiredLocalAddress) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo defaultNetwork = cm.getActiveNetworkInfo();
        if (defaultNetwork == null || defaultNetwork.getState() != NetworkInfo.State.CONNECTED) {
            LOG.warning("Default network is in strange state, we shouldn't set socket network!");
            return false;
        }
        if (defaultNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) { // when mobile data is on, it gets transport cellular
                LinkProperties linkProperties = cm.getLinkProperties(network);
                if (linkProperties != null) {
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress interfaceAddress = linkAddress.getAddress();
                        if (interfaceAddress.equals(desiredLocalAddress)) {
                            // So mobile data on, and requested address is of mobile data interface
                            LOG.info("Desired local address belongs to network with cellular transport.");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Searches every network's link addresses and returns the handle of the first network holding
     * an address equal to localAddress. 0 means none, both below API 23 and when no network holds
     * the address.
     */
    @JNI
    public static long getNetworkHandle(@NonNull InetAddress localAddress) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        ConnectivityManager cm = getConnectivityManager();
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            LinkProperties linkProperties = cm.getLinkProperties(network);
            if (linkProperties != null) {
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress interfaceAddress = linkAddress.getAddress();
                    if (interfaceAddress.equals(localAddress)) {
                        LOG.debug("Found network handle for interface address %s", localAddress.toString());
                        return network.getNetworkHandle();
                    }
                }
            }
        }
        // not found
        LOG.warning("Failed to find network handle for interface address %s", localAddress.toString());
        return 0;
    }

    /**
     * Handle of the active network, or 0 below API 23 or when there is no active network,
     * following the same 0 convention as getNetworkHandle.
     */
    public static long getDefaultNetworkHandle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        ConnectivityManager cm = getConnectivityManager();
        Network defaultNetwork = cm.getActiveNetwork();
        if (defaultNetwork == null) {
            LOG.warning("No default network available!");
            return 0;
        }
        LOG.debug("Returning default network %s", cm.getNetworkInfo(defaultNetwork));
        return defaultNetwork.getNetworkHandle();
    }

    /**
     * Recognizes the CLAT (464XLAT) interface address.
     *
     * The CLAT interface is assigned an IPv4 address from the reserved range
     * 192.0.0.0/29, typically 192.0.0.4.
     *
     * @param address The address to be checked
     * @return True if the address is 192.0.0.4, False otherwise.
     */
    public static boolean is464XLATAddress(final InetAddress address) {
        // IPv6 and other non-IPv4 addresses always give false. Bytes are signed in Java, so 192 is
        // stored as -64; masking with 0xFF turns it back into 192 before the comparison.
        if (address instanceof Inet4Address) {
            final byte[] ipv4Bytes = address.getAddress();
            return ((ipv4Bytes[0] & 0xFF) == 192 && // First octet must be 192
                    (ipv4Bytes[1] & 0xFF) == 0 &&   // Second octet must be 0
                    (ipv4Bytes[2] & 0xFF) == 0 &&   // Third octet must be 0
                    (ipv4Bytes[3] & 0xFF) == 4);    // Fourth octet must be 4

        }
        return false;
    }

    public static ConnectivityManager getConnectivityManager() {
        return AndroidUtil.getSystemService(ConnectivityManager.class);
    }

}
