package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where the keyed widgets of a form load their values from and save them to.
 */
public interface Storage
{
	@Nullable
	Object get(@NonNull String key);

	/**
	 * Null may be stored as a value.
	 */
	void set(@NonNull String key, @Nullable Object value);
}
