/*
 * Gives screen views a root view, shortcuts that resolve the context, child views and strings
 * through it, a service lookup and a listener set. Call setRootView before getContext,
 * findViewById or getString, because all three read the root view.
 */
package cz.dorvezo.common.viewmvx;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

import cz.dorvezo.ali.sm.ServiceBase;
import cz.dorvezo.startup.Embryo;

import java.util.Collection;

/**
 * Base of the views of screens: holds the root view and the listeners.
 */
public abstract class BaseObservableViewMvx<L> implements ObservableViewMvx<L> {
	private final ListenerSet<L> mListeners = new ListenerSet<>();
	private View mRootView;

	@Override
	public View getRootView() {
		return mRootView;
	}

	public void setRootView(View rootView) {
		mRootView = rootView;
	}

	public Context getContext() {
		return mRootView.getContext();
	}

	public <T extends View> T findViewById(int id) {
		return mRootView.findViewById(id);
	}

	public String getString(@StringRes int id, Object... args) {
		return getContext().getString(id, args);
	}

	public <T extends ServiceBase<? super T>> T getService(Class<T> serviceClass) {
		return Embryo.getService(serviceClass);
	}

	@Override
	public void registerListener(L listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(L listener) {
		mListeners.remove(listener);
	}

	/**
	 * Returns a copy of the listeners in registration order, so a listener may unregister while
	 * the list is being walked.
	 */
	protected Collection<L> getListeners() {
		return mListeners.get();
	}
}
