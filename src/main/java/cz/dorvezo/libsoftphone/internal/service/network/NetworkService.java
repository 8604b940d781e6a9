package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.Network;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Map;

/**
 * The networks the device has, and the locks that keep them up.
 */
public interface NetworkService extends SDKServices.Service {
	LiveData<Map<Network, NetworkProps>> getNetworkPropsLiveData();

	WiFiInterrogator getWiFiInterrogator();

	NetworkLock getCellularLock();

	/**
	 * Fully qualified so it isn't confused with android.net.Network in the map above.
	 */
	cz.dorvezo.libsoftphone.network.Network getCurrentNetwork();

	NetworkSnapshot getNetworkSnapshot();

	void unlockAll();
}
