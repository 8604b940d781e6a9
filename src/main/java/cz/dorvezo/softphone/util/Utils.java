package cz.dorvezo.softphone.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Paint;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Small helpers of the softphone's screens.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Hides the activity's task from the recent apps, or shows it there again.
	 */
	public static void setExcludeFromRecents(Activity activity, boolean exclude) {
		final ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
		if (activityManager == null)
			return;
		for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
			if (task.getTaskInfo().taskId == activity.getTaskId())
				task.setExcludeFromRecents(exclude);
		}
	}

	/**
	 * @return how many pixels {@code text} takes in {@code paint} at {@code textSize}
	 */
	public static int getTextWidth(Paint paint, String text, float textSize) {
		final Paint measure = new Paint(paint);
		measure.setTextSize(textSize);
		return (int) Math.ceil(measure.measureText(text));
	}

	/**
	 * @return what the registration state of the account is called; a disabled account says so
	 */
	public static String getRegistrationStateLabel(AccountXml account, RegistrationState state) {
		if ("1".equals(account.getString("disabled")))
			return AndroidUtil.getResources().getString(R.string.account_disabled);
		return state.getLabel();
	}

	/**
	 * @return the status bar icon of the registration state
	 */
	public static int getRegistrationStateIcon(RegistrationState state) {
		switch (state) {
			case Registered:
				return R.drawable.account_status_registered;
			case Registering:
				return R.drawable.account_status_registering;
			case NotRegistered:
				return R.drawable.account_status_not_registered;
			default:
				return R.drawable.account_status_none;
		}
	}

	/**
	 * @return the URL with the default account's settings put in its parameters
	 * (see {@link SoftphoneGuiContext#replaceUrlParameters})
	 */
	public static String replaceUrlParameters(String url) {
		final AccountXml account = Instance.Registration.getDefaultAccount();
		return SoftphoneGuiContext.instance().replaceUrlParameters(url, account == null ? null : account.getXml());
	}

	/**
	 * @return the text, or its first {@code head} and last {@code tail} characters around an ellipsis when it is longer
	 */
	public static String ellipsize(String text, int head, int tail) {
		if (text.length() <= head + tail)
			return text;
		return text.substring(0, head) + "\u2026" + text.substring(text.length() - tail);
	}
}
