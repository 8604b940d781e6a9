/*
 * Forwards activity lifecycle callbacks from the application to registered listeners, but only for
 * created, resumed and paused; the other four callbacks do nothing. One tracker exists per
 * process: init builds it, registers it with the application, then fills the shared eventual
 * holder that getEventualInstance returns. Each forwarded callback walks the listener list and
 * calls only those listeners that implement the matching interface.
 */
package cz.dorvezo.libsoftphone.support.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.commons.ref.MutableEventual;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the lifecycle of the app's activities and hands it to the registered
 * {@link LifecycleListeners}. There is one once the SDK has started.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
	/**
	 * Handed out by getEventualInstance even before init; init fills it once.
	 */
	private static final MutableEventual<LifecycleTracker> sInstance = Eventual.create();

	/**
	 * Dispatch iterates over a snapshot, so a listener may unregister itself during a callback
	 * without breaking the loop.
	 */
	private final CopyOnWriteArrayList<LifecycleListeners.Any> mListeners = new CopyOnWriteArrayList<>();

	private LifecycleTracker() {
	}

	public static Eventual<LifecycleTracker> getEventualInstance() {
		return sInstance;
	}

	/**
	 * Starts following the activities of {@code application}; once only.
	 */
	public static synchronized void init(Application application) {
		// Repeated calls return here, so the application never gets a second tracker registering
		// its callbacks twice.
		if (sInstance.hasValue())
			return;
		final LifecycleTracker tracker = new LifecycleTracker();
		// Registering before publishing means whoever obtains the tracker from the holder finds it
		// already receiving callbacks.
		application.registerActivityLifecycleCallbacks(tracker);
		sInstance.accept(tracker);
	}

	public void registerLifecycleListener(LifecycleListeners.Any listener) {
		// Duplicates are ignored, so registering the same listener twice still delivers each event
		// once.
		mListeners.addIfAbsent(listener);
	}

	public void unregisterLifecycleListener(LifecycleListeners.Any listener) {
		mListeners.remove(listener);
	}

	public boolean isAlreadyRegistered(LifecycleListeners.Any listener) {
		return mListeners.contains(listener);
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
		for (LifecycleListeners.Any listener : mListeners)
			if (listener instanceof LifecycleListeners.OnActivityCreated)
				((LifecycleListeners.OnActivityCreated) listener).onActivityCreated(activity, savedInstanceState);
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		for (LifecycleListeners.Any listener : mListeners)
			if (listener instanceof LifecycleListeners.OnActivityResumed)
				((LifecycleListeners.OnActivityResumed) listener).onActivityResumed(activity);
	}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {
		for (LifecycleListeners.Any listener : mListeners)
			if (listener instanceof LifecycleListeners.OnActivityPaused)
				((LifecycleListeners.OnActivityPaused) listener).onActivityPaused(activity);
	}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {
	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {
	}
}
