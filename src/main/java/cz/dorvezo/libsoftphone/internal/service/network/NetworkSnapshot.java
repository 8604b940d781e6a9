/*
 * Holds an immutable pairing of the interface entries and DNS servers found in one pass over the
 * networks. The nested builder gathers both into insertion-ordered sets, which drop duplicates.
 * build then copies them into new lists for the snapshot.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.net.InterfaceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The class holds information about the network interfaces and name servers.
 */
public class NetworkSnapshot
{
	@NonNull
	private final List<InterfaceInfo> mNetworkInterfaces;
	@NonNull
	private final List<InetAddress> mNameServers;

	/**
	 * @param nameServers Name servers.
	 * @param networkInterfaces Network interfaces.
	 */
	public NetworkSnapshot(@NonNull List<InetAddress> nameServers, @NonNull List<InterfaceInfo> networkInterfaces)
	{
		// The lists are stored as given, so the snapshot shares them with whoever created them.
		// Note that the constructor takes name servers first.
		this.mNetworkInterfaces = networkInterfaces;
		this.mNameServers = nameServers;
	}

	@NonNull
	public List<InterfaceInfo> getNetworkInterfaces()
	{
		return mNetworkInterfaces;
	}

	@NonNull
	public List<InetAddress> getNameServers()
	{
		return mNameServers;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "NetworkSnapshot{" + "networkInterfaces=" + mNetworkInterfaces + ", nameServers=" + mNameServers + '}';
	}

	/**
	 * A builder to create a new {@link NetworkSnapshot} instance.
	 */
	public static final class Builder
	{
		/**
		 * A LinkedHashSet keeps the first insertion order and ignores duplicates. A DNS server
		 * reported by two networks therefore appears once, at the place where it was first seen.
		 */
		private final Set<InterfaceInfo> mNetworkInterfaces = new LinkedHashSet<>();
		private final Set<InetAddress> mNameServers = new LinkedHashSet<>();

		public Builder()
		{
		}

		public @NonNull Builder addNetworkInterface(@NonNull InterfaceInfo networkInterface)
		{
			mNetworkInterfaces.add(networkInterface);
			return this;
		}

		public @NonNull Builder addNetworkInterfaces(@NonNull List<InterfaceInfo> networkInterfaces)
		{
			mNetworkInterfaces.addAll(networkInterfaces);
			return this;
		}

		public @NonNull Builder addNameServer(@NonNull InetAddress nameServer)
		{
			mNameServers.add(nameServer);
			return this;
		}

		public @NonNull Builder addNameServers(@NonNull List<InetAddress> nameServer)
		{
			mNameServers.addAll(nameServer);
			return this;
		}

		public @NonNull NetworkSnapshot build()
		{
			// Fresh lists are made, so later builder calls do not change a snapshot already built.
			return new NetworkSnapshot(new ArrayList<>(mNameServers), new ArrayList<>(mNetworkInterfaces));
		}
	}
}
