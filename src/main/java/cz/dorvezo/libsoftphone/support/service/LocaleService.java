package cz.dorvezo.libsoftphone.support.service;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.List;
import java.util.Locale;

/**
 * The locales the app shows its texts in.
 */
public interface LocaleService extends SDKServices.Service {
	/**
	 * Observe it to follow changes of the locales.
	 */
	LiveData<List<Locale>> getCurrentLocales();

	/**
	 * Tells the SDK that the app chose other locales than the system's.
	 */
	void appLocaleChanged(List<Locale> locales);
}
