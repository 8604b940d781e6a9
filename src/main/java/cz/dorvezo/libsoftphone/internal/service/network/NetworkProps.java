/*
 * Immutable record of three facts about a network, each null while unknown. The with method
 * derives updated copies, and equality and hashing compare all three values.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

/**
 * What is known of a network: whether it is blocked for the app, its transports and capabilities.
 */
public class NetworkProps {
	/**
	 * Null means unknown; the getters return it as an empty Optional.
	 */
	private final Boolean mBlocked;
	private final EnumSet<NetworkTransportType> mTransportTypes;
	private final EnumSet<NetworkCapability> mNetworkCapabilities;

	public NetworkProps(Boolean blocked, EnumSet<NetworkTransportType> transportTypes, EnumSet<NetworkCapability> networkCapabilities) {
		mBlocked = blocked;
		mTransportTypes = transportTypes;
		mNetworkCapabilities = networkCapabilities;
	}

	/**
	 * @return a copy with another of the values known
	 */
	NetworkProps with(Boolean blocked, EnumSet<NetworkTransportType> transportTypes, EnumSet<NetworkCapability> networkCapabilities) {
		// A null argument keeps the current value, so a known value can't be reset to unknown:
		// (true, T, C).with(false, null, null) gives (false, T, C).
		return new NetworkProps(blocked != null ? blocked : mBlocked,
				transportTypes != null ? transportTypes : mTransportTypes,
				networkCapabilities != null ? networkCapabilities : mNetworkCapabilities);
	}

	public Optional<Boolean> getBlocked() {
		return Optional.ofNullable(mBlocked);
	}

	public Optional<EnumSet<NetworkTransportType>> getTransportTypes() {
		return Optional.ofNullable(mTransportTypes);
	}

	public Optional<EnumSet<NetworkCapability>> getNetworkCapabilities() {
		return Optional.ofNullable(mNetworkCapabilities);
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null, since instanceof fails on it; the sets compare by content.
		if (!(o instanceof NetworkProps))
			return false;
		final NetworkProps other = (NetworkProps) o;
		return Objects.equals(mBlocked, other.mBlocked) && Objects.equals(mTransportTypes, other.mTransportTypes)
				&& Objects.equals(mNetworkCapabilities, other.mNetworkCapabilities);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal props hash alike.
		return Objects.hash(mBlocked, mTransportTypes, mNetworkCapabilities);
	}

	@Override
	public String toString() {
		return "NetworkProps{blocked=" + mBlocked + ", transports=" + mTransportTypes + ", capabilities=" + mNetworkCapabilities + '}';
	}
}
