// Stands in for the native SIP engine (libsoftphone): its settings store.
package cz.dorvezo.libsoftphone;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the app hands the engine, by name, kept in memory. Each name has a version that
 * grows with each change, so that keys can tell whether their setting changed.
 */
final class EnginePrefs {
	private final Map<String, Object> mValues = new HashMap<>();
	private final Map<String, Object> mDefaults = new HashMap<>();
	private final Map<String, Long> mVersions = new HashMap<>();
	private final Map<String, String> mPrivateValues = new HashMap<>();
	private boolean mChangeReportPending;

	/**
	 * Forgets the values the app set; the declarations of settings stay.
	 */
	synchronized void clear() {
		for (String name : mValues.keySet())
			mVersions.put(name, version(name) + 1);
		mValues.clear();
		mPrivateValues.clear();
		mChangeReportPending = false;
	}

	synchronized void declare(String name, Object defaultValue) {
		mDefaults.put(name, defaultValue);
	}

	synchronized long version(String name) {
		final Long version = mVersions.get(name);
		return version == null ? 0 : version;
	}

	/**
	 * @return the value of the setting, in the type of its default, or the default when it has none
	 */
	synchronized Object get(String name, Object defaultValue) {
		final Object fallback = defaultValue != null ? defaultValue : mDefaults.get(name);
		final Object value = mValues.get(name);
		if (value == null)
			return fallback;
		if (fallback == null || fallback.getClass().isInstance(value))
			return value;
		return convert(value.toString(), fallback.getClass());
	}

	private static Object convert(String text, Class<?> type) {
		if (type == Boolean.class)
			return "1".equals(text) || "true".equalsIgnoreCase(text);
		if (type == Integer.class)
			return Integer.valueOf(text.trim());
		if (type == Long.class)
			return Long.valueOf(text.trim());
		if (type == Double.class)
			return Double.valueOf(text.trim());
		if (type.isEnum())
			return Enum.valueOf((Class) type, text.trim());
		if (type != String.class) {
			// a value type of the SDK that is made from its text, e.g. DialAction.from(String)
			try {
				return type.getMethod("from", String.class).invoke(null, text);
			} catch (ReflectiveOperationException e) {
				Engine.log("Can't read " + text + " as " + type.getSimpleName());
			}
		}
		return text;
	}

	/**
	 * Sets the value; the app's listeners hear of it on the main thread later, once for the changes made
	 * until then, as the engine reports from its own thread.
	 */
	void set(String name, Object value) {
		final boolean started = Engine.isInitialized();
		final boolean report;
		synchronized (this) {
			if (value == null)
				mValues.remove(name);
			else
				mValues.put(name, value);
			mVersions.put(name, version(name) + 1);
			report = started && !mChangeReportPending;
			mChangeReportPending |= report;
		}
		if (report)
			Engine.post(() -> {
				synchronized (this) {
					mChangeReportPending = false;
				}
				Engine.fire(listeners -> listeners.onSettingsChanged());
			});
	}

	void reset(String name) {
		set(name, null);
	}

	synchronized String getPrivateValue(String hive, String key) {
		return mPrivateValues.get(hive + "/" + key);
	}

	synchronized void setPrivateValue(String hive, String key, String value) {
		if (value == null)
			mPrivateValues.remove(hive + "/" + key);
		else
			mPrivateValues.put(hive + "/" + key, value);
	}
}
