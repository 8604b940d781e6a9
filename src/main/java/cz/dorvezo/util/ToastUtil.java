/*
 * Shows Android toasts from literal text, formatted text or string resources, logging each message
 * first. Every public method ends in the private toast(int, String), which uses the application
 * context.
 */
package cz.dorvezo.util;

import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.StringRes;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ToastUtil
{
	private static final Log LOG = new Log(ToastUtil.class);

	private ToastUtil()
	{

	}

	@MainThread
	private static void toast(@Duration int duration, String message)
	{
		LOG.info("Displaying toast: " + message);
		// The application context lets a toast appear without an activity; the call must run on
		// the main thread.
		Toast.makeText(AndroidUtil.getContext(), message, duration).show();
	}

	@MainThread
	public static void toast(@Duration int duration, @StringRes int messageID, Object... params)
	{
		// getString formats the resource with params, e.g. a "%1$d calls" resource with 3 gives "3
		// calls".
		final String message = AndroidUtil.getResources().getString(messageID, params);
		toast(duration, message);
	}

	@MainThread
	private static void toast(@Duration int duration, @StringRes int messageResID)
	{
		final String message = AndroidUtil.getResources().getString(messageResID);
		toast(duration, message);
	}

	public static void longToast(String message)
	{
		toast(Toast.LENGTH_LONG, message);
	}

	public static void shortToast(String message)
	{
		toast(Toast.LENGTH_SHORT, message);
	}

	/**
	 * With no params, the non-varargs overload above is chosen, so a message containing '%'
	 * reaches the toast unformatted.
	 */
	public static void longToast(String message, Object... params)
	{
		toast(Toast.LENGTH_LONG, String.format(message, params));
	}

	public static void shortToast(String message, Object... params)
	{
		toast(Toast.LENGTH_SHORT, String.format(message, params));
	}

	public static void longToast(@StringRes int messageResID)
	{
		toast(Toast.LENGTH_LONG, messageResID);
	}

	public static void shortToast(@StringRes int messageResID)
	{
		toast(Toast.LENGTH_SHORT, messageResID);
	}

	public static void longToast(@StringRes int messageResID, Object... params)
	{
		toast(Toast.LENGTH_LONG, messageResID, params);
	}

	public static void shortToast(@StringRes int messageResID, Object... params)
	{
		toast(Toast.LENGTH_SHORT, messageResID, params);
	}

	/**
	 * Source-only annotation that lets lint reject durations other than LENGTH_SHORT and
	 * LENGTH_LONG.
	 */
	@IntDef({Toast.LENGTH_SHORT, Toast.LENGTH_LONG})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Duration {

	}

}
