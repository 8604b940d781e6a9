// Stands in for the native SIP engine (libsoftphone): the build settings of the SDK.
package cz.dorvezo.libsoftphone;

public final class SDK {
	/** whether the SDK is a debug build */
	public static boolean debug = false;
	/** whether the SDK lets the app have more than one account */
	public static boolean multipleAccountsEnabled = true;

	private SDK() {
	}
}
