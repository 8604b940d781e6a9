package cz.dorvezo.commons;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A {@link DisposableHolder} that disposes what it holds when its lifecycle passes the given
 * event, and for good when the lifecycle is destroyed.
 */
public final class LifecycleDisposableHolder extends DisposableHolder {

	public enum ReplayPolicy {
		/** Disposes at every occurrence of the event; the holder is filled again in between. */
		MultiShot
	}

	private final Lifecycle mLifecycle;

	private LifecycleDisposableHolder(Lifecycle lifecycle, Lifecycle.Event event) {
		mLifecycle = lifecycle;
		// The observer keeps this holder alive until ON_DESTROY, when it removes itself.
		lifecycle.addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event current) {
				// ON_DESTROY disposes even when a different event was asked for, so nothing held
				// outlives the lifecycle.
				if (current == event || current == Lifecycle.Event.ON_DESTROY)
					dispose();
				if (current == Lifecycle.Event.ON_DESTROY)
					source.getLifecycle().removeObserver(this);
			}
		});
	}

	/**
	 * Every passing of the event disposes what was added since the previous one.
	 */
	public static LifecycleDisposableHolder create(LifecycleOwner owner, Lifecycle.Event event, ReplayPolicy policy) {
		return new LifecycleDisposableHolder(owner.getLifecycle(), event);
	}

	/**
	 * Disposes {@code disposable} when {@code owner}'s lifecycle passes {@code event}.
	 */
	public static void disposeOn(LifecycleOwner owner, Lifecycle.Event event, Disposable disposable) {
		final Lifecycle lifecycle = owner.getLifecycle();
		// A destroyed lifecycle sends no more events, so the disposable would never be released.
		// It is disposed now.
		if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
			disposable.dispose();
			return;
		}
		// Wrapped so that dispose runs only once, even if the observer is called again before its
		// removal takes effect.
		final Disposable once = Disposable.fromRunnable(disposable::dispose);
		lifecycle.addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event current) {
				if (current == event || current == Lifecycle.Event.ON_DESTROY) {
					source.getLifecycle().removeObserver(this);
					once.dispose();
				}
			}
		});
	}

	/**
	 * Holds {@code disposable} until the event; disposes it now when the lifecycle is already destroyed.
	 */
	@Override
	public void add(Disposable disposable) {
		// Anything added after ON_DESTROY would stay held forever, so it is disposed at once.
		if (mLifecycle.getCurrentState() == Lifecycle.State.DESTROYED)
			disposable.dispose();
		else
			super.add(disposable);
	}
}
