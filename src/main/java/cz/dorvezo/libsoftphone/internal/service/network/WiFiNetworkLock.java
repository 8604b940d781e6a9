/*
 * Holds a Wi-Fi high-performance lock for NetworkLock callers and tells listeners when its state
 * changes. lock and unlock act only when the held state would actually change. Because acquiring
 * takes effect at once, one lock call reports the lock as both requested and fulfilled.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.wifi.WifiManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;

import java.util.Objects;

public class WiFiNetworkLock implements NetworkLock {
	private static final Log LOG = NetworkLog.createLog(WiFiNetworkLock.class);

	private final ListenerHolder<NetworkLockListener> mListeners;
	private final WifiManager.WifiLock mWifiLock;
	private final String mTag;

	public WiFiNetworkLock(WifiManager wifiManager, String tag) {
		mListeners = new ListenerHolder<>();

		Objects.requireNonNull(wifiManager, "wifiManager must not be null");
		Objects.requireNonNull(tag, "tag must not be null");

		mTag = tag;
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, mTag);
		// Not reference counted, so a single release ends the hold however many acquires came
		// before; the isHeld guards in lock and unlock depend on this.
		mWifiLock.setReferenceCounted(false);
	}

	@Override
	public void lock() {
		if (isLockRequested()) {
			return;
		}

		mWifiLock.acquire();

		LOG.debug(mTag + ": lock");
		dispatchLockRequested();
		// Both events fire back to back because acquire takes effect immediately, so listeners
		// never see a waiting state.
		dispatchLockFulfilled();
	}

	@Override
	public void unlock() {
		if (!isLockRequested()) {
			return;
		}

		mWifiLock.release();
		LOG.debug(mTag + ": unlock");
		dispatchLockReleased();
	}

	@Override
	public boolean isLockRequested() {
		return mWifiLock.isHeld();
	}

	/**
	 * Same check as isLockRequested, because this lock is never requested without also being
	 * fulfilled.
	 */
	@Override
	public boolean isLockFulfilled() {
		return mWifiLock.isHeld();
	}

	@Override
	public Disposable addListener(NetworkLockListener listener) {
		return mListeners.add(listener);
	}

	private void dispatchLockRequested() {
		mListeners.apply(NetworkLockListener::onLockRequested);
	}

	private void dispatchLockFulfilled() {
		mListeners.apply(NetworkLockListener::onLockFulfilled);
	}

	private void dispatchLockReleased() {
		mListeners.apply(NetworkLockListener::onLockReleased);
	}
}
