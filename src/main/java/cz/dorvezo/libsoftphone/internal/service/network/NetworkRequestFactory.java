package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * The network requests the service makes.
 */
public final class NetworkRequestFactory {

	private NetworkRequestFactory() {
	}

	/**
	 * @return a request matching every network that reaches the internet
	 */
	public static NetworkRequest createDefaultObserver() {
		// Any transport matches; only the internet capability is required.
		return new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build();
	}

	/**
	 * @return a request that brings up cellular internet
	 */
	public static NetworkRequest createCellularLock() {
		// The added cellular transport limits matches to cellular networks with internet.
		return new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build();
	}
}
