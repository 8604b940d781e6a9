package cz.dorvezo.libsoftphone.translations;

import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Gets singular or plural strings from the native side.
 * After calling {@link StringsHolder#reset()}, new strings will be loaded.
 * Only the last result for each name is cached.
 */
public class StringsHolder implements StringsLoader {
	private static final Log LOG = new Log(StringsHolder.class);

	// keyed by name, then by searched locales; only the last locales are cached
	private final Map<String, Map<List<Locale>, String>> mSingulars = LazyMap.empty(name -> LazyMap.leastRecentlyUsed(1, searchedLocales -> NativeTranslations.get(searchedLocales, name)));

	// keyed by name, then by searched locales (only the last ones cached), then by quantity
	private final Map<String, Map<List<Locale>, Map<Integer /* plural quantity */, String>>> mPlurals = LazyMap.empty(name -> LazyMap.leastRecentlyUsed(1, searchedLocales -> LazyMap.leastRecentlyUsed(10, quantity ->
			NativeTranslations.getQuantity(searchedLocales, name, quantity))));

	private final Set<StringsLoaderResetListener> mOnResetListeners = new LinkedHashSet<>();

	public StringsHolder() {
		initialize();
	}

	@Override
	public Set<Locale> getSupportedLocales() {
		final Set<Locale> locales = NativeTranslations.getSupportedLocales();

		// Native library may fail. Return default locale if it does.
		return locales == null ? Collections.singleton(Locale.getDefault()) : locales;
	}

	/**
	 * Resets the cache - new data will be pulled from the native side.
	 */
	@Override
	public void reset() {
		// Clearing also drops the Android-side defaults, so initialize must follow to register
		// them again.
		mSingulars.clear();
		mPlurals.clear();
		initialize();
		// Listeners are told only after the caches are rebuilt, so anything they read comes from
		// the new data.
		dispatchOnReset();
	}

	/**
	 * Gets this singular string.
	 *
	 * @param searchedLocales locales to search, in order of priority
	 * @param name name of the string
	 * @return the string or null if name is not valid
	 */
	@Override
	public String getText(List<Locale> searchedLocales, String name) {
		Objects.requireNonNull(searchedLocales, "locale is null");
		Objects.requireNonNull(name, "name is null");
		final Map<List<Locale>, String> allLanguageStrings = mSingulars.get(name);
		// A name with no cached entry returns null here instead of querying native.
		if (allLanguageStrings == null)
			return null;
		return allLanguageStrings.get(searchedLocales);
	}

	/**
	 * Gets plural string for certain quantity.
	 *
	 * @param searchedLocales locales to search, in order of priority
	 * @param name name of the string
	 * @param quantity desired plural quantity
	 * @return the string in desired locale, null if name is not valid
	 */
	@Override
	public String getQuantityText(List<Locale> searchedLocales, String name, int quantity) {
		Objects.requireNonNull(searchedLocales, "locale is null");
		Objects.requireNonNull(name, "name is null");
		final Map<List<Locale>, Map<Integer, String>> allLanguageStrings = mPlurals.get(name);
		if (allLanguageStrings == null)
			return null;
		final Map<Integer, String> map = allLanguageStrings.get(searchedLocales);
		if (map == null)
			return null;
		return map.get(quantity);
	}

	@Override
	public Disposable addOnResetListener(StringsLoaderResetListener listener) {
		mOnResetListeners.add(listener);
		// The set holds a listener only once, so one disposal removes it even if it was added
		// twice.
		return Disposable.fromRunnable(() -> mOnResetListeners.remove(listener));
	}

	private void dispatchOnReset() {
		// Iterates over a copy, so a listener may dispose itself during dispatch without a
		// ConcurrentModificationException.
		for (StringsLoaderResetListener listener : new LinkedHashSet<>(mOnResetListeners))
			listener.onStringsLoaderReset();
	}

	/**
	 * Registers a singular string whose value is provided on the Android side
	 * instead of being read from the native library.
	 *
	 * @param name name of the singular string
	 * @param implementation implementation of the method
	 */
	private void addDefaultSingular(String name, Function<List<Locale>, String> implementation) {
		// Replaces the native-backed entry for this name, and it only lasts until the next clear.
		mSingulars.put(name, LazyMap.leastRecentlyUsed(1, implementation));
	}

	/**
	 * Initializes the default strings
	 */
	private void initialize() {
		// The same value for every locale list.
		addDefaultSingular("application_id", ignored -> AndroidUtil.getApplicationId());

		// this label needs a context, which the native side does not have
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			addDefaultSingular("bg_permission_option_label", locales -> {
				final Context context = AndroidUtil.getContext();

				final ResourcesCompat resources = ResourcesCompat.getInstance();
				final Context result = resources.changeLocale(context, locales);
				return result.getPackageManager().getBackgroundPermissionOptionLabel().toString();
			});
		}
	}
}
