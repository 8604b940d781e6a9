package cz.dorvezo.libsoftphone.network;

/**
 * The kind of network the SDK is connected through.
 */
public enum Network {
	/**
	 * No connection at all; the other values name the transport in use.
	 */
	None,
	Wifi,
	Cellular
}
