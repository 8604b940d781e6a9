package cz.dorvezo.libsoftphone.internal.location;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Set;

/**
 * Tells the app what the location is being shared for, so that it can show it.
 */
public interface LocationStateManager extends SDKServices.Service {
	/**
	 * LocationStateManagerImpl keeps a single listener. Setting another replaces it, and null
	 * removes it.
	 */
	void setListener(LocationStateListener listener);

	/**
	 * The location is being shared for these use cases.
	 */
	void onStateChanged(Set<LocationUseCase> useCases);

	/**
	 * The location is no longer shared.
	 */
	void onLocationStateFinished();
}
