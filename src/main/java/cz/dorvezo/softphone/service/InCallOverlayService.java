/*
 * Shows a floating view from getView() over other apps while the softphone has unfinished calls,
 * and removes it when the service is destroyed. onCreate stops right away if the library isn't
 * initialized or no call is in a non-terminal state. Otherwise it sets up the inherited window
 * parameters and one touch listener that both feeds the gesture detector and drags the window. It
 * adds the view only if overlay permission is granted and the call screen is not in front. A
 * single tap opens the call screen and stops the service, which ends in onDestroy removing the
 * view.
 */
package cz.dorvezo.softphone.service;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.Units;

/**
 * Draggable overlay shown on top of other applications while there are calls.
 * A single tap opens the call activity and stops the service.
 */
public abstract class InCallOverlayService extends BaseAlertService {
	private final static Log LOG = new Log(InCallOverlayService.class);

	private View mView;
	private GestureDetector mGestureDetector;
	/**
	 * Window position and raw touch position are captured on ACTION_DOWN; each ACTION_MOVE offsets
	 * the window by the finger's travel from these.
	 */
	private int mInitialX, mInitialY;
	private float mInitialTouchX, mInitialTouchY;

	private final GestureDetector.SimpleOnGestureListener mGestureDoubleTap = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			startCallActivity();
			stopSelf();
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		if (!Instance.isInitialized() || Instance.Calls.getNonTerminalCount() == 0) {
			stopSelf();
			LOG.debug("Will not start, there are no calls.");
			return;
		}
		// The flags are OR'ed onto whatever the base class already set, letting the overlay show
		// over the lock screen, keep the screen on and turn it on.
		mWindowParams.flags = mWindowParams.flags | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		mGestureDetector = new GestureDetector(this, mGestureDoubleTap);
		mView = getView();
		mWindowParams.gravity = Gravity.BOTTOM | Gravity.START;
		mWindowParams.x = Units.dp(15.0f);
		mWindowParams.y = Units.dp(15.0f);
		mView.setOnTouchListener((v, event) -> {
			mGestureDetector.onTouchEvent(event);
			// Every event reaches the gesture detector first, so a tap is still recognized even
			// though DOWN and UP are consumed here.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mInitialX = mWindowParams.x;
					mInitialY = mWindowParams.y;
					mInitialTouchX = event.getRawX();
					mInitialTouchY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					return true;
				case MotionEvent.ACTION_MOVE:
					mWindowParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
					// With BOTTOM gravity, y counts up from the screen bottom, so the vertical
					// delta is subtracted. Starting at y 40 and dragging the finger from raw y 500
					// to 440 gives 40 - (-60) = 100, lifting the window 60 px.
					mWindowParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
					mWindowManager.updateViewLayout(mView, mWindowParams);
					return true;
			}
			return false;
		});

		if (!API.hasOverlayPermission()) {
			showOverlayPermissionDialog(this);
			return;
		}

		CallActivity activity = Activity.getLast(CallActivity.class);
		// The overlay is added when there is no call activity, when it is not resumed, or when it
		// asks for the overlay itself.
		if (activity == null || !activity.isActivityResumed() || activity.shouldShowOverlay()) {
			mWindowManager.addView(mView, mWindowParams);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mView != null) {
			try {
				mWindowManager.removeView(mView);
			} catch (Exception e) {
				// failures while removing the view are ignored
			}
		}
	}

	/**
	 * @return view, which should be drawn in WindowManager
	 */
	protected abstract View getView();

	protected void startCallActivity() {
		CallActivity.startCallActivity(this);
	}
}
