/*
 * Publishes the map of networks matching one request as LiveData. The system callback is
 * registered only while the LiveData has active observers. Change events are dropped while
 * inactive or when the map equals the last one posted. postValue is used, so events from any
 * thread reach observers on the main thread.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import cz.dorvezo.ali.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LiveData for {@link NetworkProps} based on the network request registered
 * in {@link ConnectivityManager}
 */
public class NetworkPropsLiveData extends LiveData<Map<Network, NetworkProps>>
{
	private static final Log LOG = NetworkLog.createLog(NetworkPropsLiveData.class);
	private final NetworkChangedCallback mNetworkChangedCallback = new NetworkChangedCallback(this::onNetworkChange);
	private final ConnectivityManager mConnectivityManager;
	private final NetworkRequest mNetworkRequest;
	/**
	 * Guards onNetworkChange, so events that arrive after onInactive are ignored.
	 */
	boolean mIsAvailable = false;
	/**
	 * Starts empty, so an empty first event is treated as no change and not posted.
	 */
	private Map<Network, NetworkProps> mLastPostedMap = new LinkedHashMap<>();

	public NetworkPropsLiveData(@NonNull ConnectivityManager connectivityManager,
	                            @NonNull NetworkRequest networkRequest
	)
	{
		// Observers see an empty map before the first network event.
		super(new LinkedHashMap<>());
		this.mConnectivityManager = connectivityManager;
		this.mNetworkRequest = networkRequest;
	}

	@Override
	protected void onActive()
	{
		LOG.debug("Adding network callback");
		mIsAvailable = true;
		try {
			// A failed registration is only logged. The LiveData stays active but gets no events.
			mConnectivityManager.registerNetworkCallback(mNetworkRequest, mNetworkChangedCallback);
		} catch (Exception e) {
			LOG.error("Failed to register network callback", e);
		}
	}

	@Override
	protected void onInactive()
	{
		LOG.debug("Removing network callback");
		mIsAvailable = false;
		try {
			mConnectivityManager.unregisterNetworkCallback(mNetworkChangedCallback);
		} catch (Exception e) {
			LOG.error("Failed to unregister network callback", e);
		}
	}

	private void onNetworkChange(@NonNull NetworkChangedCallback.NetworkChangeEventType eventType,
	                             @NonNull Map<Network, NetworkProps> netPropsMap)
	{
		if (!mIsAvailable) {
			return;
		}
		// Equality is by map contents, so a callback that reports the same networks and properties
		// again posts nothing.
		if (netPropsMap.equals(mLastPostedMap)) {
			return;
		}
		LOG.debug("onNetworkChange: " + eventType + ": " + netPropsMap);
		// Recorded before posting, so that the next event is compared with this map.
		mLastPostedMap = netPropsMap;
		postValue(netPropsMap);
	}
}
