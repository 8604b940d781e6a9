package cz.dorvezo.libsoftphone.internal.service.network;

/**
 * Keeps the Wi-Fi radio, and the Wi-Fi connection, up while locked.
 */
public interface WiFiInterrogator {
	/**
	 * The two methods release two separate locks.
	 */
	void unlockWiFi();

	void unlockWiFiConnection();
}
