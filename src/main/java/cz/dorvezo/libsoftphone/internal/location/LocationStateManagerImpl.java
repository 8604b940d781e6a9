/*
 * Keeps the latest use-case set under the object lock and replays it to the listener. State
 * changes, and a listener set afterwards, are both posted to AndroidUtil.handler, so the listener
 * never runs inside the lock.
 */
package cz.dorvezo.libsoftphone.internal.location;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.EnumSet;
import java.util.Set;

/**
 * Hands the sharing state to the listener on the main thread; a listener set later gets the
 * current state.
 */
public class LocationStateManagerImpl extends ServiceImpl<SDKServices.Service> implements LocationStateManager {
	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
	}

	private LocationStateListener mListener;
	private Set<LocationUseCase> mUseCases;

	@Override
	public synchronized void setListener(LocationStateListener listener) {
		mListener = listener;
		if (listener != null && mUseCases != null) {
			// The set is captured before posting, so the callback sees the state of this moment
			// even if the field is reassigned first.
			final Set<LocationUseCase> useCases = mUseCases;
			AndroidUtil.handler.post(() -> listener.onLocationStateChanged(useCases));
		}
	}

	@Override
	public synchronized void onStateChanged(Set<LocationUseCase> useCases) {
		// EnumSet.copyOf cannot take an empty collection that is not an EnumSet, hence the empty
		// check. The copy also shields the stored state from later changes to the caller's set.
		mUseCases = useCases == null || useCases.isEmpty() ? EnumSet.noneOf(LocationUseCase.class) : EnumSet.copyOf(useCases);
		final LocationStateListener listener = mListener;
		final Set<LocationUseCase> current = mUseCases;
		if (listener != null)
			AndroidUtil.handler.post(() -> listener.onLocationStateChanged(current));
	}

	@Override
	public synchronized void onLocationStateFinished() {
		// Null means nothing to replay, so a listener set later gets no stale state.
		mUseCases = null;
		final LocationStateListener listener = mListener;
		if (listener != null)
			AndroidUtil.handler.post(listener::onLocationStateRemoved);
	}
}
