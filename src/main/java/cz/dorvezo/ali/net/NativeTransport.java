package cz.dorvezo.ali.net;

import cz.dorvezo.ali.JNI;

/**
 * The kind of link a network interface runs over, as the native side knows it.
 */
@JNI
public enum NativeTransport {
	/**
	 * Native code uses these constants, so renaming or reordering them can break that side.
	 */
	Cellular, WiFi, Cable, VPN
}
