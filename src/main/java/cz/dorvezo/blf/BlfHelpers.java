package cz.dorvezo.blf;

import cz.dorvezo.ali.JNI;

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
	public static native boolean isReadOnly(String blfSource);

	@JNI
	public static native void addBlfUri(String blfSource, String contactPath, String uri, String displayName);

	@JNI
	public static native void removeBlfUri(String blfSource, String contactPath, String uri, String displayName);

	@JNI
	public static native String isEnabled(String blfSource);

	@JNI
	public static native String[] getAllBlfUris(String blfSource);
}
