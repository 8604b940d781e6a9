package cz.dorvezo.common.viewmvx;

import android.view.View;

/**
 * The view part of a screen (MVX): a view hierarchy that tells its listeners what the user does.
 */
public interface ObservableViewMvx<L> {

	View getRootView();

	/**
	 * In BaseObservableViewMvx a listener registered twice is held and called only once.
	 */
	void registerListener(L listener);

	void unregisterListener(L listener);
}
