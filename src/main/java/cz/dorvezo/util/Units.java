/*
 * Turns density-independent pixels into whole pixels, using the app's display metrics unless the
 * caller passes others.
 */
package cz.dorvezo.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Converts density-independent pixels to whole pixels.
 */
public final class Units {
	private Units() { }

	public static int dp(float dp) {
		return dp(AndroidUtil.getResources().getDisplayMetrics(), dp);
	}

	public static int dp(int dp) {
		return dp((float) dp);
	}

	public static int dp(DisplayMetrics metrics, float dp) {
		// Rounds to the nearest pixel: 10.3 dp at density 1.5 is 15.45 px, so 15.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}
}
