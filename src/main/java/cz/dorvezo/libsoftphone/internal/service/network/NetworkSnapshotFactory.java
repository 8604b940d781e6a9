/*
 * Builds a NetworkSnapshot by walking every network the connectivity manager knows, with the
 * active network first. Networks that are disconnected, nameless, of an unsupported transport, or
 * cellular without internet are skipped. Each remaining network adds one interface entry per
 * address that is not link-local, plus entries for 464XLAT route gateways, and its DNS servers. A
 * failure on one network only skips that network, and an outer failure gives an empty snapshot.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.net.InterfaceInfo;
import cz.dorvezo.ali.net.NativeTransport;
import cz.dorvezo.ali.net.NetworkStateObserver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * A factory class to build {@link NetworkSnapshot} using {@link ConnectivityManager}.
 */
public final class NetworkSnapshotFactory
{
	private static final Log LOG = NetworkLog.createLog(NetworkSnapshotFactory.class);

	private NetworkSnapshotFactory()
	{
	}

	/**
	 * Observes the state of the networks and builds a copy of it.
	 */
	@NonNull
	public static NetworkSnapshot buildNetworkSnapshot(@NonNull ConnectivityManager connectivityManager)
	{
		try {
			final NetworkSnapshot.Builder networkSnapshotBuilder = new NetworkSnapshot.Builder();
			// The order matters: the builder keeps insertion order, so the active network's
			// interfaces and DNS servers come first.
			for (Network network : getCurrentNetworks(connectivityManager)) {
				NetworkInfo networkInfo;
				try {
					networkInfo = connectivityManager.getNetworkInfo(network);
				} catch (Exception e) {
					LOG.warning("Ignoring network " + network + " with exception: %s", e);
					continue;
				}
				// A network that vanished between listing and lookup can give null info, and it is
				// skipped like a disconnected one.
				if (networkInfo == null || !networkInfo.isConnected()) {
					LOG.debug("Ignoring disconnected network " + networkInfo);
					continue;
				}
				LinkProperties linkProperties;
				EnumSet<NetworkTransportType> transportTypes;
				EnumSet<NetworkCapability> networkCapabilities;
				try {
					// Capabilities are fetched twice, once for each conversion. Any throw here
					// skips only this network.
					linkProperties = connectivityManager.getLinkProperties(network);
					if (linkProperties == null) {
						LOG.warning("Ignoring network " + networkInfo + " with null link properties");
						continue;
					}
					networkCapabilities = NetworkCapability.fromNetworkCapabilities(connectivityManager.getNetworkCapabilities(
							network));
					transportTypes = NetworkTransportType.fromNetworkCapabilities(connectivityManager.getNetworkCapabilities(
							network));
				} catch (Exception e) {
					LOG.warning("Ignoring network " + networkInfo + " with exception: %s", e);
					continue;
				}
				// Entries are keyed by interface name, so a network without one cannot be
				// described.
				final String interfaceName = linkProperties.getInterfaceName();
				if (interfaceName == null) {
					LOG.warning("Ignoring unknown network + " + networkInfo);
					continue;
				}
				// A null transport means the network is none of VPN, Wi-Fi-like, cable-like or
				// cellular, and it is skipped.
				NativeTransport transport = collapseNetworkTransport(transportTypes);
				if (transport == null) {
					LOG.debug("Ignoring network " + networkInfo + " with unsupported transport " + transportTypes);
					continue;
				}
				// Only cellular networks must report internet; Wi-Fi, cable and VPN networks pass
				// without it.
				if (transport == NativeTransport.Cellular && !networkCapabilities.contains(NetworkCapability.Internet)) {
					LOG.debug("Ignoring mobile network without internet capability: " + networkInfo);
					continue;
				}
				// Set only for VPN. For example, a VPN whose transports also include Wi-Fi records
				// WiFi as its underlying transport.
				NativeTransport underlyingTransport = null;
				if (transport == NativeTransport.VPN) {
					underlyingTransport = getTransportsIgnoringVPN(transportTypes);
				}
				// Before API 23 the handle stays 0, because getNetworkHandle is not available
				// there.
				long networkHandle = 0L;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					networkHandle = network.getNetworkHandle();
				}
				for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
					InetAddress address = linkAddress.getAddress();
					// Link-local addresses, such as fe80:: ones, are left out, so a network with
					// only those adds no address entry.
					if (address.isLinkLocalAddress()) {
						continue;
					}
					networkSnapshotBuilder.addNetworkInterface(
							new InterfaceInfo.Builder().setName(interfaceName)
									.setTransport(transport)
									.setUnderlyingTransport(underlyingTransport)
									.setNetworkHandle(networkHandle)
									.setAddress(address)
									.setMask((short) linkAddress.getPrefixLength())
									.build());
				}
				for (RouteInfo route : LinkPropertiesReflect.getAllRoutes(linkProperties)) {
					// A 464XLAT gateway is added as an extra entry under the route's own interface
					// name, with no mask set.
					if (NetworkStateObserver.is464XLATAddress(route.getGateway()))
						networkSnapshotBuilder.addNetworkInterface(
								new InterfaceInfo.Builder().setName(route.getInterface())
										.setTransport(transport)
										.setUnderlyingTransport(underlyingTransport)
										.setNetworkHandle(networkHandle)
										.setAddress(route.getGateway())
										.build());
					// This log runs for every route, because the if above has no braces and covers
					// only the add call.
					LOG.debug("Route gateway %s", route.getGateway());
				}
				// DNS servers are gathered even when no address entry was added for this network.
				networkSnapshotBuilder.addNameServers(linkProperties.getDnsServers());
			}

			NetworkSnapshot snapshot = networkSnapshotBuilder.build();
			LOG.info("Built network snapshot: " + snapshot);
			return snapshot;
		} catch (Exception e) {
			// Any failure outside the per-network guards discards the partial result and gives an
			// empty snapshot.
			LOG.warning("Failed to build network snapshot: %s", e);
			return new NetworkSnapshot(
					new ArrayList<>(),
					new ArrayList<>()
			);
		}
	}

	@NonNull
	private static List<Network> getCurrentNetworks(ConnectivityManager connectivityManager)
	{
		try {
			List<Network> networks = Arrays.asList(connectivityManager.getAllNetworks());
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				// The active network is not looked up on API 23 and lower.
				return networks;
			}
			// An active network missing from the list leaves the order unchanged, so no network is
			// added that getAllNetworks did not report.
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork == null) {
				return networks;
			}
			if (!networks.contains(activeNetwork)) {
				return networks;
			}
			// Put the active network to the start of the list.
			List<Network> networkList = new ArrayList<>(networks);
			// Removing and then inserting at index 0 moves the active network without duplicating
			// it. For [A, B, C] with B active, the list becomes [B, A, C].
			networkList.remove(activeNetwork);
			networkList.add(0, activeNetwork);
			return networkList;
		} catch (Exception e) {
			LOG.warning("Failed to get networks: %s", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Collapse list of transports into single one.
	 *
	 * @param transportTypes Transport types of the network.
	 * @return Collapsed native transport or {@code null} if the transport is not interesting for the business logic.
	 */
	@Nullable
	private static NativeTransport collapseNetworkTransport(@NonNull EnumSet<NetworkTransportType> transportTypes)
	{
		// VPN wins over every other transport. A network with VPN and Cellular becomes VPN, and
		// its underlying transport is found separately.
		if (transportTypes.contains(NetworkTransportType.VPN)) {
			return NativeTransport.VPN;
		}
		return getTransportsIgnoringVPN(transportTypes);
	}

	/**
	 * Collapse list of transports into single one, but ignore the VPN transport.
	 * This is to find the underlying transports.
	 *
	 * @param transportTypes Transport types of the network.
	 * @return Collapsed native transport or {@code null} if the transport is not interesting for the business logic.
	 */
	@Nullable
	private static NativeTransport getTransportsIgnoringVPN(@NonNull EnumSet<NetworkTransportType> transportTypes)
	{
		// The checks run in order of precedence: Wi-Fi-like first, then cable-like, then cellular.
		// A network that reports both WiFi and Cellular therefore becomes WiFi.
		if (transportTypes.contains(NetworkTransportType.WiFi)
				|| transportTypes.contains(NetworkTransportType.WifiAware)
				|| transportTypes.contains(NetworkTransportType.LoWPAN)
				|| transportTypes.contains(NetworkTransportType.Bluetooth)) {
			return NativeTransport.WiFi;
		}
		if (transportTypes.contains(NetworkTransportType.Ethernet)
				|| transportTypes.contains(NetworkTransportType.USB)
				|| transportTypes.contains(NetworkTransportType.Thread)) {
			return NativeTransport.Cable;
		}
		if (transportTypes.contains(NetworkTransportType.Cellular)) {
			return NativeTransport.Cellular;
		}
		return null;
	}
}
