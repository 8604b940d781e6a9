/*
 * Builds the network helpers from the connectivity and Wi-Fi system services when the service
 * starts, and drops them when it stops. The props LiveData and the cellular lock share the one
 * ConnectivityManager. Callers use the getters for the current network type, snapshots, the Wi-Fi
 * interrogator and the cellular lock. unlockAll releases every held lock and also runs at stop,
 * before the references are cleared.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Map;
import java.util.Objects;

/**
 * Network service backed by the Android connectivity and Wi-Fi system services.
 */
public class NetworkServiceImpl extends ServiceImpl<SDKServices.Service> implements NetworkService
{
	private static final Log LOG = NetworkLog.createLog(NetworkServiceImpl.class);
	private static final NetworkRequest DEFAULT_OBSERVER_NETWORK_REQUEST = NetworkRequestFactory.createDefaultObserver();

	@Nullable
	private ConnectivityManager mConnectivityManager;
	@Nullable
	private NetworkPropsLiveData mNetworkPropsLiveData;
	@Nullable
	private NetworkLock mCellularNetworkLock;
	@Nullable
	private WiFiInterrogator mWiFiInterrogator;

	@Override
	public void onServiceStarted()
	{
		// Startup fails fast without a ConnectivityManager, because the LiveData, the lock and the
		// snapshots all need it.
		mConnectivityManager = ContextCompat.getSystemService(this, ConnectivityManager.class);
		Objects.requireNonNull(mConnectivityManager, "ConnectivityManager must not be null");
		// No callback is registered here: the LiveData registers only once it gets active
		// observers.
		mNetworkPropsLiveData = new NetworkPropsLiveData(mConnectivityManager, DEFAULT_OBSERVER_NETWORK_REQUEST);
		mCellularNetworkLock = new CellularNetworkLock(mConnectivityManager);
		final WifiManager wifiManager = ContextCompat.getSystemService(this, WifiManager.class);
		// Devices without a WifiManager get a no-Wi-Fi interrogator, so callers still receive an
		// object during the service's life.
		if (wifiManager == null) {
			mWiFiInterrogator = new WiFiInterrogatorNoWiFi();
		} else {
			mWiFiInterrogator = new WiFiInterrogatorImpl(wifiManager);
		}
	}

	@Override
	public void onServiceStopped()
	{
		// Locks are released while the helpers still exist. Clearing them first would turn
		// unlockAll into a no-op and leave the system requests in place.
		unlockAll();
		mWiFiInterrogator = null;
		mCellularNetworkLock = null;
		mNetworkPropsLiveData = null;
		mConnectivityManager = null;
	}

	@Override
	public void acquireDependencies(@NonNull ServiceResolver<SDKServices.Service> serviceResolver)
	{
	}

	/**
	 * @return {@link LiveData} of {@link NetworkProps} registered in {@link ConnectivityManager}.
	 */
	@Override
	@NonNull
	public LiveData<Map<Network, NetworkProps>> getNetworkPropsLiveData()
	{
		return mNetworkPropsLiveData;
	}

	/**
	 * @return {@link WiFiInterrogator} interface for interrogating {@link android.net.wifi.WifiManager}.
	 */
	@Override
	@Nullable
	public WiFiInterrogator getWiFiInterrogator()
	{
		return mWiFiInterrogator;
	}

	/**
	 * @return {@link NetworkLock} interface for locking and unlocking cellular access.
	 */
	@Override
	@Nullable
	public NetworkLock getCellularLock()
	{
		return mCellularNetworkLock;
	}

	@Override
	public cz.dorvezo.libsoftphone.network.Network getCurrentNetwork()
	{
		try {
			// Only the single active network counts here; other connected networks are ignored.
			final NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo == null || activeNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
				return cz.dorvezo.libsoftphone.network.Network.None;
			}
			// Any connected type other than TYPE_WIFI, for example ethernet, maps to Cellular.
			return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
					? cz.dorvezo.libsoftphone.network.Network.Wifi
					: cz.dorvezo.libsoftphone.network.Network.Cellular;
		} catch (Exception e) {
			// Every failure, including a call before start when the manager is not set, gives
			// None.
			LOG.warning("Error getting current network: %s", e);
			return cz.dorvezo.libsoftphone.network.Network.None;
		}
	}

	@Override
	@Nullable
	public NetworkSnapshot getNetworkSnapshot()
	{
		// Each call builds a fresh snapshot by querying the connectivity manager.
		return NetworkSnapshotFactory.buildNetworkSnapshot(mConnectivityManager);
	}

	/**
	 * Releases all Wi-Fi and cellular locks.
	 */
	@Override
	public void unlockAll()
	{
		// The null checks turn this into a no-op before start or after stop.
		if (mWiFiInterrogator != null) {
			mWiFiInterrogator.unlockWiFi();
			mWiFiInterrogator.unlockWiFiConnection();
		}
		if (mCellularNetworkLock != null) {
			mCellularNetworkLock.unlock();
		}
	}

}
