package cz.dorvezo.libsoftphone.internal.service.network;

/**
 * For devices without Wi-Fi: there is nothing to lock.
 */
public class WiFiInterrogatorNoWiFi implements WiFiInterrogator {

	/**
	 * Nothing is ever locked here, so unlocking does nothing.
	 */
	@Override
	public void unlockWiFi() {
	}

	@Override
	public void unlockWiFiConnection() {
	}
}
