/*
 * Stores the user's phone-or-tablet choice as the enum constant's name under one key of a private
 * preferences file. A read gives Unselected when nothing was saved.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.commons.ref.Eventual;

/**
 * The device type the user chose, kept in the app's shared preferences.
 */
public class UserDeviceTypeSelectionStorage {
	private static final String PREFERENCES = "device_type";
	private static final String KEY = "userSetDeviceType";

	public enum StoredDeviceType {
		Phone,
		Tablet,
		Unselected
	}

	private final SharedPreferences mPreferences;

	private UserDeviceTypeSelectionStorage(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public static Eventual<UserDeviceTypeSelectionStorage> create(Context context) {
		return Eventual.just(new UserDeviceTypeSelectionStorage(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)));
	}

	public StoredDeviceType getUserSetDeviceType() {
		// valueOf throws if the stored text is not a constant's name, so renaming a constant
		// breaks values already saved.
		return StoredDeviceType.valueOf(mPreferences.getString(KEY, StoredDeviceType.Unselected.name()));
	}

	public void setUserSetDeviceType(StoredDeviceType type) {
		// apply writes to disk in the background, but the next read sees the new value at once.
		mPreferences.edit().putString(KEY, type.name()).apply();
	}
}
