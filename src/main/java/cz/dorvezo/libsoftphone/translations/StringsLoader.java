package cz.dorvezo.libsoftphone.translations;

import cz.dorvezo.commons.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Source of the app's translated strings, looked up by name for a list of locales.
 */
public interface StringsLoader {

	/**
	 * @return the locales that have translations
	 */
	Set<Locale> getSupportedLocales();

	/**
	 * Drops the loaded strings so that they are loaded again; notifies the reset listeners.
	 */
	void reset();

	/**
	 * @return the singular string {@code name} in the first of {@code searchedLocales} that has it, or null
	 */
	String getText(List<Locale> searchedLocales, String name);

	/**
	 * @return the plural string {@code name} for {@code quantity}, or null
	 */
	String getQuantityText(List<Locale> searchedLocales, String name, int quantity);

	/**
	 * Disposing the returned object removes the listener. reset() calls every listener still
	 * registered.
	 */
	Disposable addOnResetListener(StringsLoaderResetListener listener);

	/**
	 * Told when the loaded strings were dropped by {@link #reset()}.
	 */
	interface StringsLoaderResetListener {
		/**
		 * Called once the strings are dropped, so any lookup made from here loads them again.
		 */
		void onStringsLoaderReset();
	}
}
