/*
 * Keeps a map of the networks the connectivity service reports, each with what is known of it.
 * Every callback builds the network's new props from its stored entry, or from an all-unknown one,
 * and passes them to update. Update stores the props, or removes the network when they are null,
 * and then hands a copy of the whole map to the one listener, together with the event kind.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects what the connectivity service tells of the networks a request matches, and hands the
 * whole picture on after each change.
 */
public class NetworkChangedCallback extends ConnectivityManager.NetworkCallback {

	public enum NetworkChangeEventType {
		Available,
		Lost,
		CapabilitiesChanged,
		LinkPropertiesChanged,
		BlockedStatusChanged
	}

	public interface OnNetworkChange {
		void onNetworkChange(NetworkChangeEventType eventType, Map<Network, NetworkProps> networks);
	}

	private final OnNetworkChange mOnNetworkChange;
	/**
	 * Insertion-ordered, so networks are listed in the order they were first seen; replacing an
	 * entry keeps its place.
	 */
	private final Map<Network, NetworkProps> mNetworks = new LinkedHashMap<>();

	public NetworkChangedCallback(OnNetworkChange onNetworkChange) {
		mOnNetworkChange = onNetworkChange;
	}

	private synchronized void update(NetworkChangeEventType eventType, Network network, NetworkProps props) {
		if (props == null)
			mNetworks.remove(network);
		else
			mNetworks.put(network, props);
		// The listener runs while the lock is held and gets a copy, so later changes don't alter a
		// map it keeps.
		mOnNetworkChange.onNetworkChange(eventType, new LinkedHashMap<>(mNetworks));
	}

	private synchronized NetworkProps propsOf(Network network) {
		final NetworkProps props = mNetworks.get(network);
		return props != null ? props : new NetworkProps(null, null, null);
	}

	@Override
	public void onAvailable(Network network) {
		update(NetworkChangeEventType.Available, network, propsOf(network));
	}

	@Override
	public void onLost(Network network) {
		update(NetworkChangeEventType.Lost, network, null);
	}

	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
		// Keeps the stored blocked flag and replaces the transports and capabilities.
		update(NetworkChangeEventType.CapabilitiesChanged, network, propsOf(network).with(null,
				NetworkTransportType.fromNetworkCapabilities(capabilities), NetworkCapability.fromNetworkCapabilities(capabilities)));
	}

	@Override
	public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
		// Link properties are not stored; the event still reaches the listener and adds the
		// network if it was missing.
		update(NetworkChangeEventType.LinkPropertiesChanged, network, propsOf(network));
	}

	@Override
	public void onBlockedStatusChanged(Network network, boolean blocked) {
		update(NetworkChangeEventType.BlockedStatusChanged, network, propsOf(network).with(blocked, null, null));
	}
}
