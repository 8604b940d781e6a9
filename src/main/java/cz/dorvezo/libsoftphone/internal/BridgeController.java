package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.ali.JNI;

/**
 * The native audio bridge, as far as Java sees it: what it uses the audio for.
 */
public final class BridgeController {

	/**
	 * This class only holds the enum and is never instantiated.
	 */
	private BridgeController() {
	}

	/**
	 * Keep the names and order of these constants in step with the native bridge.
	 */
	@JNI
	public enum Mode {
		Record,
		Playback,
		Call,
		DTMF,
		Ringtone
	}
}
