package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.Objects;

/**
 * Keeps the values of a form in the SDK's preferences: a widget's key is the name of a preference.
 */
public class PreferencesStorage implements Storage
{
	@Nullable
	@Override
	public Object get(@NonNull String key)
	{
		return prefKey(key).get();
	}

	@Override
	public void set(@NonNull String key, @Nullable Object value)
	{
		Preferences.Key<Object> prefKey = prefKey(key);
		// An equal value is not written, so saving an unchanged form writes nothing.
		if (!Objects.equals(prefKey.get(), value))
		{
			prefKey.set(value);
		}
	}

	private static Preferences.Key<Object> prefKey(String name)
	{
		// A new key is made from the name on every access.
		return Instance.preferences.new Key<>(name);
	}
}
