/*
 * Maps Android NetworkCapabilities transport constants to enum values and back. Each value stores
 * one platform constant. Lookups scan values() in declaration order. fromNetworkCapabilities asks
 * a capabilities object about every value and collects all the transports a network uses.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.NetworkCapabilities;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.APIUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.EnumSet;

public enum NetworkTransportType {
	Cellular(NetworkCapabilities.TRANSPORT_CELLULAR),
	WiFi(NetworkCapabilities.TRANSPORT_WIFI),
	Bluetooth(NetworkCapabilities.TRANSPORT_BLUETOOTH),
	Ethernet(NetworkCapabilities.TRANSPORT_ETHERNET),
	VPN(NetworkCapabilities.TRANSPORT_VPN),
	WifiAware(APIUtil.ifAPIOrElse(26, () -> NetworkCapabilities.TRANSPORT_WIFI_AWARE, NetworkCapabilities.TRANSPORT_WIFI_AWARE)), // API 26
	LoWPAN(APIUtil.ifAPIOrElse(27, () -> NetworkCapabilities.TRANSPORT_LOWPAN, NetworkCapabilities.TRANSPORT_LOWPAN)), // API 27
	Test(7),
	USB(APIUtil.ifAPIOrElse(31, () -> NetworkCapabilities.TRANSPORT_USB, NetworkCapabilities.TRANSPORT_USB)), // API 31
	Thread(APIUtil.ifAPIOrElse(34, () -> NetworkCapabilities.TRANSPORT_THREAD, NetworkCapabilities.TRANSPORT_THREAD)), // API 34
	;

	private final int mNetworkTransportConstant;

	NetworkTransportType(@NetworkTransportConstant int networkTransportConstant) {
		mNetworkTransportConstant = networkTransportConstant;
	}

	@NetworkTransportConstant
	public int toNetworkTransportConstant() {
		return mNetworkTransportConstant;
	}

	@Nullable
	public static NetworkTransportType fromNetworkTransportConstant(@NetworkTransportConstant int networkTransportConstant) {
		// Linear scan: the first value with an equal constant wins, and a constant that no value
		// carries gives null rather than an exception.
		for (NetworkTransportType value : values()) {
			if (value.mNetworkTransportConstant == networkTransportConstant) {
				return value;
			}
		}

		return null;
	}

	public static EnumSet<NetworkTransportType> fromNetworkCapabilities(NetworkCapabilities capabilities) {
		// Starts empty, so a network that reports none of these transports yields an empty set,
		// never null. A network with WiFi and VPN transports yields {WiFi, VPN}, iterated in
		// declaration order.
		EnumSet<NetworkTransportType> networkTransportTypes = EnumSet.noneOf(NetworkTransportType.class);
		for (NetworkTransportType transportType : values()) {
			if (capabilities.hasTransport(transportType.toNetworkTransportConstant())) {
				networkTransportTypes.add(transportType);
			}
		}

		return networkTransportTypes;
	}

	/**
	 * A source-only marker with no list of allowed values, so it documents which ints are meant
	 * without making the compiler reject others.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface NetworkTransportConstant {}
}
