package cz.dorvezo.ali;

import android.os.Build;

import java.util.function.Supplier;

/**
 * Runs or picks code by the device's API level.
 */
public final class APIUtil {
	private APIUtil() { }

	/**
	 * Runs {@code action} when the device's API level is at least {@code api}.
	 */
	public static void ifAPI(int api, Runnable action) {
		if (Build.VERSION.SDK_INT >= api)
			action.run();
	}

	/**
	 * @return the supplied value when the device's API level is at least {@code api}, else {@code orElse}
	 */
	public static <T> T ifAPIOrElse(int api, Supplier<T> ifAtLeast, T orElse) {
		// ifAtLeast is only called on a new enough device, so it may use newer APIs; orElse is
		// evaluated by the caller every time.
		return Build.VERSION.SDK_INT >= api ? ifAtLeast.get() : orElse;
	}
}
