package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.libsoftphone.compat.ResourcesCompat;

import java.util.Locale;

/**
 * The locales the app shows and formats with.
 */
public final class LocaleUtil {
	private LocaleUtil() { }

	/**
	 * @return a context whose configuration carries the device's current locales
	 * (a context made earlier may hold stale ones)
	 */
	public static Context apply(Context context) {
		final ResourcesCompat resources = ResourcesCompat.getInstance();
		// The locales come from Resources.getSystem, which holds the device's configuration rather
		// than this context's.
		return resources.changeLocale(context, resources.getCurrentLocales(Resources.getSystem()));
	}

	public static Locale getDefaultDisplayLocale() {
		// The display locale is for the texts shown; the format locale, used for dates and
		// numbers, may differ.
		return Locale.getDefault(Locale.Category.DISPLAY);
	}

	public static Locale getDefaultFormatLocale() {
		return Locale.getDefault(Locale.Category.FORMAT);
	}
}
