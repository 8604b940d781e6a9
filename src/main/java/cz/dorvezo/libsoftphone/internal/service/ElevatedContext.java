package cz.dorvezo.libsoftphone.internal.service;

import cz.dorvezo.libsoftphone.internal.process.Privilege;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedContext;

import java.util.EnumSet;

/**
 * The context that keeps the process elevated: it holds the phone-call privilege and tells
 * {@link ElevationStateChanged} once its service runs or failed.
 */
public class ElevatedContext extends PrivilegedContext {
	private final ElevationStateChanged mListener;

	public ElevatedContext(ElevationStateChanged listener) {
		// PhoneCall is the only privilege held, and its restart policy is AttemptRestart.
		super(EnumSet.of(Privilege.PhoneCall));
		mListener = listener;
	}

	@Override
	protected void onStart() {
		mListener.onSuccess();
	}

	@Override
	protected void onStartFailed(EnumSet<Privilege> privileges, Throwable error) {
		// A null error becomes an IllegalStateException so the @NonNull cause of onFailure holds.
		mListener.onFailure(privileges, error != null ? error : new IllegalStateException("Service not bound"));
	}
}
