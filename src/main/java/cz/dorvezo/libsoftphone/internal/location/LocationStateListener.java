/*
 * Hears which use cases the location is shared for, or that sharing ended.
 */
package cz.dorvezo.libsoftphone.internal.location;

import java.util.Set;

public interface LocationStateListener {
	void onLocationStateChanged(Set<LocationUseCase> useCases);

	void onLocationStateRemoved();
}
