package cz.dorvezo.libsoftphone.translations;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.NativeBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Direct access to the native translations; the calls in this class are not cached.
 */
public final class NativeTranslations {
	/**
	 * Only static access; no instances.
	 */
	private NativeTranslations() { }

	/**
	 * Gets this singular string.
	 *
	 * @param searchedLocales locales to search, in order of priority
	 * @param name name of the string
	 * @return the string or null if such string does not exist or the library is not loaded
	 */
	public static String get(List<Locale> searchedLocales, String name) {
		// A missing Android context counts as "not loaded", and null is returned without touching
		// native code.
		if (!isLibraryLoaded())
			return null;

		return getNative(localesToNative(searchedLocales), name);
	}

	/**
	 * Gets plural string for certain quantity.
	 *
	 * @param searchedLocales locales to search, in order of priority
	 * @param name name of the string
	 * @param quantity desired plural quantity of the string
	 * @return the string in desired locale, null if name is not valid or the library is not loaded
	 */
	public static String getQuantity(List<Locale> searchedLocales, String name, int quantity) {
		if (!isLibraryLoaded())
			return null;

		return getQuantityNative(localesToNative(searchedLocales), name, quantity);
	}

	/**
	 * @return set of supported locales, or null if they are not available
	 */
	public static Set<Locale> getSupportedLocales() {
		if (!isLibraryLoaded())
			return null;

		final ArrayList<String> supportedLocalesNative = getSupportedLocalesNative();
		if (supportedLocalesNative == null)
			return null;

		// Duplicate tags collapse into one set entry. A null tag from native throws
		// NullPointerException in localeFromNative.
		return supportedLocalesNative.stream()
				.map(NativeTranslations::localeFromNative)
				.collect(Collectors.toSet());
	}

	private static String[] localesToNative(List<Locale> locales) {
		Objects.requireNonNull(locales, "locale is null");
		// Tags keep the list order, because the order is the search priority.
		return locales.stream().map(Locale::toLanguageTag).toArray(String[]::new);
	}

	private static Locale localeFromNative(String locale) {
		Objects.requireNonNull(locale, "locale is null");
		return Locale.forLanguageTag(locale);
	}

	private static boolean isLibraryLoaded() {
		return AndroidUtil.hasContext();
	}

	/**
	 * Notifies the native implementation that the current locales have changed.
	 *
	 * @param searchedLocales list of locales, in order of priority
	 */
	public static void localesChanged(List<Locale> searchedLocales) {
		Objects.requireNonNull(searchedLocales, "locale is null");
		// Unlike the getters, this does not check isLibraryLoaded. A native library without this
		// entry point is tolerated by catching UnsatisfiedLinkError.
		try {
			localeChangedNative(localesToNative(searchedLocales));
		} catch (UnsatisfiedLinkError e) {
			// the loaded native library does not provide this method
			// do nothing
		}
	}

	@JNI
	private static String getNative(String[] searchedLanguageTag, String name) {
		return NativeBridge.translation(searchedLanguageTag, name);
	}

	@JNI
	private static String getQuantityNative(String[] searchedLanguageTag, String name, int quantity) {
		return NativeBridge.quantityTranslation(searchedLanguageTag, name, quantity);
	}

	@JNI
	private static ArrayList<String> getSupportedLocalesNative() {
		return NativeBridge.translationLocales();
	}

	@JNI
	private static void localeChangedNative(String[] supportedLocales) {
		NativeBridge.localeChanged(supportedLocales);
	}
}
