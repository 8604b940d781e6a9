package cz.dorvezo.libsoftphone.internal.service.network;

import cz.dorvezo.ali.Log;

/**
 * The log of the network classes, under one tag.
 */
public final class NetworkLog {

	private NetworkLog() {
	}

	public static Log createLog(Class<?> owner) {
		// Tags read "Network:" plus the simple name, e.g. "Network:NetworkProps".
		return new Log("Network:" + owner.getSimpleName());
	}
}
