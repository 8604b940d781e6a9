package cz.dorvezo.common.viewmvx;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.sm.ServiceBase;
import cz.dorvezo.startup.Embryo;

import java.util.Collection;

/**
 * Base of the presenters of screens: holds the listeners and follows a lifecycle owner,
 * passing its events to {@link #onLifecycleEvent}.
 */
public abstract class BaseObservablePresenterMvx<L> {
	private final ListenerSet<L> mListeners = new ListenerSet<>();
	/**
	 * One instance is kept in a field so that removeObserver gets the same object addObserver got.
	 * A fresh method reference would not match.
	 */
	private final LifecycleEventObserver mLifecycleObserver = this::onLifecycleEvent;
	private LifecycleOwner mLifecycleOwner;

	/**
	 * With no owner, no events arrive until updateLifecycleOwner is called.
	 */
	public BaseObservablePresenterMvx() {
	}

	public BaseObservablePresenterMvx(@NonNull LifecycleOwner lifecycleOwner) {
		follow(lifecycleOwner);
	}

	/**
	 * Stops following the previous lifecycle owner and follows this one.
	 */
	public void updateLifecycleOwner(@NonNull LifecycleOwner lifecycleOwner) {
		follow(lifecycleOwner);
	}

	private void follow(LifecycleOwner lifecycleOwner) {
		// Removing first keeps at most one lifecycle followed, so an old owner's events stop.
		if (mLifecycleOwner != null)
			mLifecycleOwner.getLifecycle().removeObserver(mLifecycleObserver);
		mLifecycleOwner = lifecycleOwner;
		// addObserver replays the events up to the owner's current state. onLifecycleEvent can
		// therefore run here, from the constructor, before a subclass's fields are set.
		lifecycleOwner.getLifecycle().addObserver(mLifecycleObserver);
	}

	/**
	 * Called for each event of the followed lifecycle; presenters that care override it.
	 */
	public void onLifecycleEvent(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
	}

	public <T extends ServiceBase<? super T>> T getService(Class<T> serviceClass) {
		return Embryo.getService(serviceClass);
	}

	public void registerListener(L listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(L listener) {
		mListeners.remove(listener);
	}

	protected Collection<L> getListeners() {
		return mListeners.get();
	}
}
