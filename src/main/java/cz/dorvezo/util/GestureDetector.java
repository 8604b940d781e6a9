/*
 * setToView sends a view's clicks to onTap and its long clicks to the listener. The one pending
 * runnable is the only state: while it is non-null, a first tap is still waiting out the
 * double-tap timeout.
 */
package cz.dorvezo.util;

import android.view.View;
import android.view.ViewConfiguration;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Tells a view's single tap from its double tap and long press. A single tap is reported once
 * the double-tap time has passed without a second tap.
 */
public class GestureDetector {
	private static final Log LOG = new Log(GestureDetector.class);

	private final String mName;
	private final GestureListener mListener;
	private Runnable mPendingClick;

	public GestureDetector(String name, GestureListener listener) {
		mName = name;
		mListener = listener;
	}

	public void setToView(View view) {
		view.setOnClickListener(this::onTap);
		view.setOnLongClickListener(v -> {
			cancelPendingClick();
			LOG.debug("%s: long press", mName);
			return mListener.onLongClick(v);
		});
	}

	private void onTap(View view) {
		// A tap that arrives while one is pending becomes a double tap and cancels the delayed
		// single tap.
		if (mPendingClick != null) {
			cancelPendingClick();
			LOG.debug("%s: double tap", mName);
			mListener.onDoubleClick(view);
			return;
		}
		mPendingClick = () -> {
			// Cleared before onClick so the next tap starts a new pair.
			mPendingClick = null;
			LOG.debug("%s: tap", mName);
			mListener.onClick(view);
		};
		AndroidUtil.handler.postDelayed(mPendingClick, ViewConfiguration.getDoubleTapTimeout());
	}

	private void cancelPendingClick() {
		if (mPendingClick != null) {
			AndroidUtil.handler.removeCallbacks(mPendingClick);
			mPendingClick = null;
		}
	}

	public interface GestureListener {
		void onClick(View view);

		void onDoubleClick(View view);

		boolean onLongClick(View view);
	}
}
