package cz.dorvezo.libsoftphone.internal;

import android.app.NotificationManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The app's access to the do-not-disturb state of the device.
 */
public final class DndUtil {
	private DndUtil() {
	}

	/**
	 * @return whether the user let the app change the do-not-disturb state (notification policy access)
	 */
	public static boolean hasDndAccess() {
		// A missing service counts as no access instead of throwing.
		// isNotificationPolicyAccessGranted needs API level 23.
		final NotificationManager manager = AndroidUtil.getSystemService(NotificationManager.class);
		return manager != null && manager.isNotificationPolicyAccessGranted();
	}
}
