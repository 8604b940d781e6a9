package cz.dorvezo.forms.widget;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;

/**
 * A widget whose value is stored under its {@code "key"}.
 */
public abstract class KeyedWidget extends Widget
{
	public static class Attributes extends Widget.Attributes
	{
		/**
		 * The name the value is stored under, e.g. of a preference.
		 * <p>
		 * TYPE: String
		 */
		public static final String KEY = "key";
	}

	@Nullable
	private final String mKey;

	/**
	 * Without params or a "key", mKey stays null and load and save leave the storage alone.
	 */
	public KeyedWidget(Log log, @Nullable Json.Dict params)
	{
		super(log, params);
		mKey = params == null ? null : Types.getString(params.get(Attributes.KEY));
	}

	@Nullable
	public String getKey()
	{
		return mKey;
	}

	/**
	 * Sets the value from the code: listeners hear of it but can't discard it.
	 */
	public void postValue(Object value)
	{
		setValue(value);
	}

	@Override
	public void load(Storage storage)
	{
		if (mKey != null)
		{
			// Goes through setValue, so no listener can discard the stored value.
			setValue(storage.get(mKey));
		}
	}

	@Override
	public void save(Storage storage)
	{
		// A null value is never written, so clearing the value leaves the earlier stored one in
		// place.
		if (mKey != null && getValue() != null)
		{
			storage.set(mKey, getValue());
		}
	}
}
