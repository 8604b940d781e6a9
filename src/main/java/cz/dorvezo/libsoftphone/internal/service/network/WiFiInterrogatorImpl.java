/*
 * Creates two Wi-Fi locks on one WifiManager, told apart by their tags, and releases either one on
 * request without touching the other.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.wifi.WifiManager;

public class WiFiInterrogatorImpl implements WiFiInterrogator {
	private final NetworkLock mWiFiLock;
	private final NetworkLock mWiFiConnectionLock;

	public WiFiInterrogatorImpl(WifiManager wifiManager) {
		mWiFiLock = new WiFiNetworkLock(wifiManager, "WiFiLock");
		mWiFiConnectionLock = new WiFiNetworkLock(wifiManager, "WiFiConnectionLock");
	}

	@Override
	public void unlockWiFi() {
		mWiFiLock.unlock();
	}

	@Override
	public void unlockWiFiConnection() {
		mWiFiConnectionLock.unlock();
	}
}
