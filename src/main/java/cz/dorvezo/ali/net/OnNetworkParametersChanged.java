package cz.dorvezo.ali.net;

import cz.dorvezo.ali.JNI;

/**
 * The native side's callback for changes of the network parameters (interfaces, name servers).
 */
@JNI
public interface OnNetworkParametersChanged {
	/**
	 * Native code calls this; keep its name and signature unchanged.
	 */
	@JNI
	void run();
}
