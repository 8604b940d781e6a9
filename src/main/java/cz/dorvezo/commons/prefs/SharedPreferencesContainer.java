/*
 * Binds single shared preference keys, typed by their default values, through one context supplier
 * and one SharedPreferences supplier. Each key overload hands both suppliers to
 * SharedPreferencesUtil.of, which returns an Eventual binding. The suppliers are passed on rather
 * than called here, so building a container does not by itself open the preferences.
 */
package cz.dorvezo.commons.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.commons.ref.Eventual;

import java.util.Set;
import java.util.function.Supplier;

public class SharedPreferencesContainer {
	private final Supplier<Context> mContextSupplier;
	/**
	 * With lazyContainer, each call of this supplier opens the preferences file again.
	 */
	private final Supplier<SharedPreferences> mSupplier;

	public SharedPreferencesContainer(Supplier<Context> contextSupplier,
									  Supplier<SharedPreferences> supplier) {
		mContextSupplier = contextSupplier;
		mSupplier = supplier;
	}

	/**
	 * The overload is chosen by the default's static type: key("k", 1) binds an Integer preference
	 * and key("k", 1L) binds a Long.
	 */
	public Eventual<SharedPreference<Boolean>> key(String key, boolean defValue) {
		return SharedPreferencesUtil.of(mContextSupplier, mSupplier, key, defValue);
	}

	public Eventual<SharedPreference<String>> key(String key, String defValue) {
		return SharedPreferencesUtil.of(mContextSupplier, mSupplier, key, defValue);
	}

	public Eventual<SharedPreference<Integer>> key(String key, int defValue) {
		return SharedPreferencesUtil.of(mContextSupplier, mSupplier, key, defValue);
	}

	public Eventual<SharedPreference<Long>> key(String key, long defValue) {
		return SharedPreferencesUtil.of(mContextSupplier, mSupplier, key, defValue);
	}

	public Eventual<SharedPreference<Float>> key(String key, float defValue) {
		return SharedPreferencesUtil.of(mContextSupplier, mSupplier, key, defValue);
	}

	public Eventual<SharedPreference<Set<String>>> key(String key, Set<String> defValue) {
		return SharedPreferencesUtil.of(mContextSupplier, mSupplier, key, defValue);
	}
}
