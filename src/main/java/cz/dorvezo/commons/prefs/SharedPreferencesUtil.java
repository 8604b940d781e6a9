package cz.dorvezo.commons.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.commons.ref.MutableEventual;

import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public final class SharedPreferencesUtil {
	private SharedPreferencesUtil() {
	}

	/**
	 * Gets a lazy shared preference container represented by a supplier that calls
	 * {@link SharedPreferencesUtil#container(Context, String)} only when the preferences are needed.
	 *
	 * @param context supplier providing the context to pass to {@link SharedPreferencesUtil#container(Context, String)}
	 * @param file    name of the file parameter to {@link SharedPreferencesUtil#container(Context, String)}
	 * @return a lazy shared preference container
	 */
	public static SharedPreferencesContainer lazyContainer(Supplier<Context> context, String file) {
		// Context and file are resolved each time the supplier runs, not when the container is
		// created.
		return new SharedPreferencesContainer(context, () -> container(context.get(), file));
	}

	/**
	 * Gets the shared preference container.
	 * The resulting file will be named <code>&lt;applicationId&gt;.&lt;file&gt;</code>
	 *
	 * @param context context to get the package name and to obtain the shared preferences from
	 * @param file    name of the created shared preferences file
	 * @return shared preferences object backed by the given file
	 */
	public static SharedPreferences container(Context context, String file) {
		Objects.requireNonNull(context, "context is null");
		Objects.requireNonNull(file, "name is null");

		// Package "com.example.app" and file "settings" give the file name
		// "com.example.app.settings".
		return context.getSharedPreferences(context.getPackageName() + "." + file, Context.MODE_PRIVATE);
	}

	public static Eventual<SharedPreference<Boolean>> of(Supplier<Context> context, Supplier<SharedPreferences> sharedPreferences, String key, boolean defaultValue) {
		return of(context, sharedPreferences, key, defaultValue,
				(prefs, __) -> prefs.getBoolean(key, defaultValue),
				(editor, setValue) -> editor.putBoolean(key, setValue));
	}

	public static Eventual<SharedPreference<String>> of(Supplier<Context> context, Supplier<SharedPreferences> sharedPreferences, String key, String defaultValue) {
		return of(context, sharedPreferences, key, defaultValue,
				(prefs, __) -> prefs.getString(key, defaultValue),
				(editor, setValue) -> editor.putString(key, setValue));
	}

	public static Eventual<SharedPreference<Integer>> of(Supplier<Context> context, Supplier<SharedPreferences> sharedPreferences, String key, int defaultValue) {
		return of(context, sharedPreferences, key, defaultValue,
				(prefs, __) -> prefs.getInt(key, defaultValue),
				(editor, setValue) -> editor.putInt(key, setValue));
	}

	public static Eventual<SharedPreference<Long>> of(Supplier<Context> context, Supplier<SharedPreferences> sharedPreferences, String key, long defaultValue) {
		return of(context, sharedPreferences, key, defaultValue,
				(prefs, __) -> prefs.getLong(key, defaultValue),
				(editor, setValue) -> editor.putLong(key, setValue));
	}

	public static Eventual<SharedPreference<Float>> of(Supplier<Context> context, Supplier<SharedPreferences> sharedPreferences, String key, float defaultValue) {
		return of(context, sharedPreferences, key, defaultValue,
				(prefs, __) -> prefs.getFloat(key, defaultValue),
				(editor, setValue) -> editor.putFloat(key, setValue));
	}

	public static Eventual<SharedPreference<Set<String>>> of(Supplier<Context> context, Supplier<SharedPreferences> sharedPreferences, String key, Set<String> defaultValue) {
		return of(context, sharedPreferences, key, defaultValue,
				(prefs, __) -> prefs.getStringSet(key, defaultValue),
				(editor, setValue) -> editor.putStringSet(key, setValue));
	}

	/**
	 * Creates a {@link SharedPreference} binding that fetches the initial state
	 * on creation and applies subsequent changes through the setter. While the user
	 * is still locked, the binding becomes available only after unlock.
	 *
	 * @param context           context that provides shared preferences
	 * @param sharedPreferences supplier of the shared preference object
	 * @param key               key to bind
	 * @param defaultValue      value registered by default
	 * @param getter            gets the value from preference object on a given key, if not present, returns defaultValue.
	 * @param setter            sets the value on a given key on given editor.
	 * @param <T>               The type of value handled.
	 * @return a newly created binding
	 */
	private static <T> Eventual<SharedPreference<T>> of(
			Supplier<Context> context,
			Supplier<SharedPreferences> sharedPreferences,
			String key, T defaultValue,
			BiFunction<SharedPreferences, T, T> getter,
			BiFunction<SharedPreferences.Editor, T, SharedPreferences.Editor> setter) {

		Objects.requireNonNull(context, "context is null");
		Objects.requireNonNull(key, "key is null");
		Objects.requireNonNull(sharedPreferences, "preferences are null");
		Objects.requireNonNull(getter, "loader is null");
		Objects.requireNonNull(setter, "applier is null");

		// Before Android N there is no locked-user state to wait for, so the binding is built
		// immediately.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return Eventual.just(buildSharedPreferenceBinding(sharedPreferences.get(), key, defaultValue, getter, setter));
		}

		// Once the user is unlocked, credential-protected storage is readable and the binding can
		// be built now.
		if (context.get().getSystemService(UserManager.class).isUserUnlocked()) {
			return Eventual.just(buildSharedPreferenceBinding(sharedPreferences.get(), key, defaultValue, getter, setter));
		}

		// If shared preference is unavailable at the moment, wait until it is unlocked
		MutableEventual<SharedPreference<T>> binding = Eventual.create();
		// Registered on a freshly supplied context and removed after the first unlock broadcast,
		// so the eventual is completed only once.
		context.get().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The preferences supplier is first called here, after unlock, not at
				// registration.
				binding.accept(buildSharedPreferenceBinding(sharedPreferences.get(), key, defaultValue, getter, setter));
				context.unregisterReceiver(this);
			}
		}, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
		return binding;
	}

	private static <T> SharedPreference<T> buildSharedPreferenceBinding(
			SharedPreferences preferences, String key,
			T defaultValue,
			BiFunction<SharedPreferences, T, T> loader,
			BiFunction<SharedPreferences.Editor, T, SharedPreferences.Editor> applier) {
		return new SharedPreference<>(
				// Write
				setValue -> applier.apply(preferences.edit(), setValue).apply(),
				// Read and listen for changes
				acceptor -> {
					// The listener fires for every key in the file, so only this key is forwarded.
					// A removed key reloads as the default, and a null changedKey never matches.
					SharedPreferences.OnSharedPreferenceChangeListener listener = (sp, changedKey) -> {
						if (key.equals(changedKey)) {
							acceptor.onValue(loader.apply(sp, defaultValue));
						}
					};
					// The unregister hook is attached before registering, so disposing always
					// removes this listener.
					acceptor.onDisposed(() -> preferences.unregisterOnSharedPreferenceChangeListener(listener));
					preferences.registerOnSharedPreferenceChangeListener(listener);
				},
				loader.apply(preferences, defaultValue));
	}
}
