package cz.dorvezo.softphone.call.mvxview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.call.widget.FullScreenBottomControls;

/**
 * Base of the call screens' views: inflates the layout and tells the listeners of the buttons of a
 * call's ends and media, whether they sit in the bottom sheet, the call actions or the full screen
 * controls (which report their clicks to {@link #onClick}). Its subclasses' views are the
 * {@link BaseCallViewMvx} of their screens.
 */
public abstract class BaseCallViewMvxImpl<L extends BaseCallViewMvx.Listener> extends BaseObservableViewMvx<L>
		implements FullScreenBottomControls.OnClickListener {

	public BaseCallViewMvxImpl(LayoutInflater inflater, ViewGroup container, @LayoutRes int layout) {
		// Not attached here; the container only supplies layout parameters.
		setRootView(inflater.inflate(layout, container, false));
	}

	public void onHangupClicked(String origin) {
		// Each of these tells every registered listener, in registration order.
		for (L listener : getListeners()) {
			listener.onHangupClicked(origin);
		}
	}

	public void onRejectClicked(String origin) {
		for (L listener : getListeners()) {
			listener.onRejectClicked(origin);
		}
	}

	public void onAnswerClicked() {
		for (L listener : getListeners()) {
			listener.onAnswerClicked();
		}
	}

	public void onAnswerVideoClicked() {
		for (L listener : getListeners()) {
			listener.onAnswerVideoClicked();
		}
	}

	public void onMuteClicked() {
		for (L listener : getListeners()) {
			listener.onMuteClicked();
		}
	}

	public void onCameraClicked() {
		for (L listener : getListeners()) {
			listener.onCameraClicked();
		}
	}

	/**
	 * A button of the full screen controls.
	 */
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		// Views with other ids are ignored.
		if (id == R.id.answer_btn) {
			onAnswerClicked();
		} else if (id == R.id.answer_video_btn) {
			onAnswerVideoClicked();
		} else if (id == R.id.reject_btn) {
			// This origin string is what listeners receive for these controls.
			onRejectClicked("full screen controls");
		} else if (id == R.id.hangup_btn) {
			onHangupClicked("full screen controls");
		} else if (id == R.id.mute_btn) {
			onMuteClicked();
		} else if (id == R.id.camera_btn) {
			onCameraClicked();
		}
	}

	/**
	 * A full screen layout has nothing to move for a snack bar.
	 */
	public void prepareLayoutForSnackBar() {
	}
}
