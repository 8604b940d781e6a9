package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

/**
 * What tapping a pushed notification opens.
 */
public class ActionRequest {
	/** the path within the app to open */
	@JNI
	private String appPath;

	/**
	 * Private with no setters, so appPath comes only from whatever builds it through JNI.
	 */
	@JNI
	private ActionRequest() {
	}

	public String getAppPath() {
		return appPath;
	}
}
