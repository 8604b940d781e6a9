/*
 * Exposes static entry points marked @JNI that forward each BLF request straight to NativeBridge,
 * keyed by a source string such as the constants below. It keeps no state, so every result is
 * whatever the bridge returns for that source. The add and remove calls pass only the source and
 * URI on to the bridge.
 */
package cz.dorvezo.blf;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.NativeBridge;

/**
 * Provides JNI calls for working with BLF URIs.
 */
public class BlfHelpers
{
	/** Enum values for `xxxxReadOnly` functions. */
	public static final String Contacts = "contacts";
	public static final String BroadsoftXsi = "broadsoft xsi";
	public static final String ExternalProvisioning = "extProv";
	public static final String QuickDial = "qd";

	@JNI
	public static boolean isReadOnly(String blfSource) {
		return NativeBridge.isBlfReadOnly(blfSource);
	}

	@JNI
	public static void addBlfUri(String blfSource, String contactPath, String uri, String displayName) {
		NativeBridge.addBlfUri(blfSource, uri);
	}

	@JNI
	public static void removeBlfUri(String blfSource, String contactPath, String uri, String displayName) {
		NativeBridge.removeBlfUri(blfSource, uri);
	}

	@JNI
	public static String isEnabled(String blfSource) {
		return NativeBridge.isBlfEnabled(blfSource);
	}

	@JNI
	public static String[] getAllBlfUris(String blfSource) {
		return NativeBridge.getBlfUris(blfSource);
	}
}
