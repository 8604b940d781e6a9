package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The preferences, for the call integration forms: a change of the call integration mode brings
 * the telephony components in line with it at once.
 */
public class CallIntegrationStorage extends PreferencesStorage
{
	@Override
	public void set(@NonNull String key, @Nullable Object value)
	{
		super.set(key, value);
		// This runs after the value is stored, so the components follow the new mode; it runs even
		// when the value did not change.
		if (Instance.preferences.callIntegrationMode.name.equals(key))
		{
			SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
		}
	}
}
