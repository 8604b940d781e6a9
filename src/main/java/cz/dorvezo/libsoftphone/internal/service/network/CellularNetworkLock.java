/*
 * Holds a cellular network request with the system and tracks two flags: whether the request is
 * active and whether a good cellular network with internet is currently delivered. lock and unlock
 * register and unregister one shared callback, and its change events update the fulfilled flag.
 * Listeners hear only real flag transitions: requested and released for the request flag, but for
 * the fulfilled flag only the move to fulfilled. Repeated lock or unlock calls do nothing while
 * the flag already matches.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;

import java.util.EnumSet;
import java.util.Map;

/*
 * This is cellular lock for Android OS.
 *
 * The lock requests a cellular network from the system and reports whether
 * a usable cellular network with internet capability is available.
 *
 * This class encapsulates the cellular lock logic.
 *
 * @see ConnectivityManager.requestNetwork
 */
public class CellularNetworkLock implements NetworkLock
{
	private static final Log LOG = NetworkLog.createLog(CellularNetworkLock.class);
	/**
	 * The same callback instance is used to register and to unregister, so it must be this one
	 * field and not a new object per call.
	 */
	private final NetworkChangedCallback mNetworkChangedCallback = new NetworkChangedCallback(this::onNetworkChange);

	private static final NetworkRequest NETWORK_REQUEST = NetworkRequestFactory.createCellularLock();

	private final ListenerHolder<NetworkLockListener> mListeners = new ListenerHolder<>();
	private final ConnectivityManager mConnectivityManager;
	/**
	 * Changed only through updateLockRequested, so that listeners are told about each change.
	 */
	private boolean mIsLockRequested;
	private boolean mIsLockFulfilled;

	public CellularNetworkLock(@NonNull ConnectivityManager connectivityManager)
	{
		this.mConnectivityManager = connectivityManager;
	}

	/**
	 * Add a cellular lock status listener.
	 */
	@Override
	public @NonNull Disposable addListener(@NonNull NetworkLockListener listener)
	{
		return mListeners.add(listener);
	}

	@Override
	public void lock()
	{
		// A second lock while already requested returns early, so the callback is never registered
		// twice.
		if (mIsLockRequested) {
			return;
		}

		LOG.info("CellularNetworkLock: lock");
		try {
			// The callback is registered before the flag is raised, so a throwing request leaves
			// the flag false and listeners are never told of a request that did not happen.
			mConnectivityManager.requestNetwork(NETWORK_REQUEST, mNetworkChangedCallback);
			updateLockRequested(true);
		} catch (Exception e) {
			LOG.error("Failed to request network", e);
			// Resets both flags so that the lock reads as neither requested nor fulfilled after
			// the failure.
			updateLockRequested(false);
			updateLockFulfilled(false);
		}
	}

	@Override
	public void unlock()
	{
		if (!mIsLockRequested) {
			return;
		}

		LOG.info("CellularNetworkLock: unlock");
		try {
			// Fulfilled is cleared before requested, so the lock is never seen as fulfilled but
			// not requested. If unregistering throws, both flags stay set and a later unlock tries
			// again.
			mConnectivityManager.unregisterNetworkCallback(mNetworkChangedCallback);
			updateLockFulfilled(false);
			updateLockRequested(false);
		} catch (Exception e) {
			LOG.error("Failed to unregister network callback", e);
		}
	}

	@Override
	public boolean isLockRequested()
	{
		return mIsLockRequested;
	}

	@Override
	public boolean isLockFulfilled()
	{
		return mIsLockFulfilled;
	}

	private void onNetworkChange(@NonNull NetworkChangedCallback.NetworkChangeEventType eventType,
	                             @NonNull Map<Network, NetworkProps> netPropsMap)
	{
		// An empty map means no matching network is up, so the lock cannot be fulfilled.
		if (netPropsMap.isEmpty()) {
			updateLockFulfilled(false);
			return;
		}
		// One good network is enough. With two networks, one blocked and one usable, the usable
		// one still fulfils the lock.
		for (NetworkProps p : netPropsMap.values()) {
			if (isNetworkGood(p)) {
				LOG.info("CellularNetworkLock: lock fulfilled");
				updateLockFulfilled(true);
				return;
			}
		}
		LOG.info("CellularNetworkLock: lock not fulfilled");
		updateLockFulfilled(false);
	}

	private void updateLockFulfilled(boolean fulfilled)
	{
		// Equal values return early, so listeners are not notified again for a state they already
		// know.
		if (mIsLockFulfilled == fulfilled) {
			return;
		}
		mIsLockFulfilled = fulfilled;
		// Only the move to fulfilled calls listeners; losing fulfilment changes the flag without
		// any callback.
		mListeners.apply((listener) -> {
			if (fulfilled) {
				listener.onLockFulfilled();
			}
		});
	}

	private void updateLockRequested(boolean requested)
	{
		if (mIsLockRequested == requested) {
			return;
		}
		mIsLockRequested = requested;
		mListeners.apply((listener) -> {
			if (requested) {
				listener.onLockRequested();
			} else {
				listener.onLockReleased();
			}
		});
	}

	private boolean isNetworkGood(@NonNull NetworkProps p)
	{
		// An unknown blocked state counts as not blocked, and an unknown transport or capability
		// set counts as empty. So the network must be unblocked, cellular and have internet.
		return !p.getBlocked().orElse(false)
				&& p.getTransportTypes()
						.orElse(EnumSet.noneOf(NetworkTransportType.class))
						.contains(NetworkTransportType.Cellular)
				&& p.getNetworkCapabilities()
						.orElse(EnumSet.noneOf(NetworkCapability.class))
						.contains(NetworkCapability.Internet);
	}
}
