/*
 * Shows a caller-supplied view in a full-screen black dialog and turns that view by hand to follow
 * the device's physical orientation. A caller gets a FullScreenInterface from getFullScreen, and
 * its showFullScreen stores the view and callback, then shows the fragment. onCreateView places
 * the view in the layout. After the first layout pass gives the screen size, an
 * OrientationEventListener sorts sensor angles into positions with getScreenPositioning. Once a
 * position holds for one second, rotateScreen sets rotation, translation and swapped size under an
 * animated transition, and onDestroy drops the view and stops the listener.
 */
package cz.dorvezo.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;

public class FullScreenFragment extends DialogFragment
{
	private static final int ROTATION_0 = 0;

	private static final int ROTATION_90 = 90;

	private static final int ROTATION_180 = 180;

	private static final int ROTATION_270 = 270;

	/**
	 * Field initializers run before this body, so mRotateAnimation already exists here; bounds and
	 * transform changes take 350 ms and the fade 500 ms, all started together on an accelerating
	 * curve.
	 */
	public FullScreenFragment()
	{
		final ChangeTransform changeTransform = new ChangeTransform();
		final ChangeBounds changeBounds = new ChangeBounds();
		final Fade fadeOut = new Fade();

		changeTransform.setDuration(350);
		changeBounds.setDuration(350);
		fadeOut.setDuration(500);

		mRotateAnimation.setOrdering(TransitionSet.ORDERING_TOGETHER);
		mRotateAnimation.addTransition(changeTransform);
		mRotateAnimation.addTransition(changeBounds);
		mRotateAnimation.addTransition(fadeOut);
		mRotateAnimation.setInterpolator(new AccelerateInterpolator());
	}

	private FullScreenCallback mCallback;

	/**
	 * Each call builds a new fragment and hands out only its interface, so showing always goes
	 * through showFullScreen and the private show.
	 */
	public static FullScreenInterface getFullScreen()
	{
		return new FullScreenFragment().mInterface;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature has to be requested here, before the dialog's content is set, or
		// the window rejects the request.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		// -1 is MATCH_PARENT in both directions, so the window covers the whole screen.
		dialog.getWindow().setLayout(-1, -1);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		dialog.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
						WindowManager.LayoutParams.FLAG_FULLSCREEN |
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		dialog.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Undoes the full-screen flags and system UI hiding set in onStart; hardware acceleration
		// is left on.
		getDialog().getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	private void show(View content, FragmentManager fm)
	{
		mContentView = content;
		// super.show reaches DialogFragment's own show, skipping the empty override below, and
		// tags the fragment with the class name.
		super.show(fm, getClass().getName());
	}

	private View mContentView;

	private OrientationEventListener mOrientationListener;

	private FullScreenInterface mInterface = new FullScreenInterface()
	{
		@Override
		public void showFullScreen(View view, FragmentActivity fragmentActivity, FullScreenCallback callback)
		{
			// A null view or activity makes the call do nothing; the callback is stored before
			// showing so onViewCreated can reach it.
			if(view != null && fragmentActivity != null) {
				mCallback = callback;
				FullScreenFragment.this.show(view, fragmentActivity.getSupportFragmentManager());
			}
		}

		@Override
		public void closeFullScreen()
		{
			dismiss();
		}
	};

	// animation between portrait and landscape combines three transitions played together (ChangeTransform, ChangeBounds and Fade)
	private TransitionSet mRotateAnimation = new TransitionSet();

	@Override
	public View onCreateView(
			final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		if(mContentView == null) {
			// recreated by the system, it has no view to show
			dismiss();
			return null;
		}

		final View view = inflater.inflate(R.layout.dialog_fullscreen, container, false);

		final FrameLayout content = (FrameLayout)view.findViewById(R.id.fullscreen_content);
		content.addView(mContentView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Waits for the first layout so the root's width and height are real sizes before the
		// listener copies them.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				// Removed at once so only one orientation listener is built, even if layout runs
				// again.
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL)
				{
					// Change has heralded but we had to wait till device is
					// stable to begin changing screen mContentView Orientation
					private long delay = 1000; // 1 sec
					private Handler handler = new Handler();

					// Either current screen orientation or trend line when
					// rotating.
					int newRotation = getScreenPositioning(
							AndroidUtil.getWindowManager().getDefaultDisplay().getRotation());
					// The display rotation is 0 to 3, all below 45, so both fields start as
					// ROTATION_90.
					int currentRotation = newRotation;
					int width = view.getWidth();
					int height = view.getHeight();
					// Offsets that center a view of swapped size: on a 1080 by 1920 screen
					// xLandscape is -420 and yLandscape 420, placing a 1920 by 1080 view turned 90
					// degrees over the screen; there width / height is 0 in integer arithmetic, so
					// xPortrait and yPortrait are 0.
					int xLandscape = (width - height) / 2;
					int yLandscape = (height - width) / 2;
					int xPortrait = width / height * xLandscape;
					int yPortrait = width / height * yLandscape;

					@Override
					public void onOrientationChanged(int orientation)
					{
						newRotation = getScreenPositioning(orientation);

						// Trigger immediately cancel if stays in the same
						// orientation.
						if(currentRotation != newRotation) {
							currentRotation = newRotation;
							// Each change of position cancels the pending rotation and restarts
							// the one-second wait, so rotateScreen runs only after the device
							// stays in one position that long.
							handler.removeCallbacks(screenRotation);
							handler.postDelayed(screenRotation, delay);
						}
					}

					private Runnable screenRotation = new Runnable() {
						public void run()
						{
							rotateScreen(currentRotation, width, height, xLandscape, yLandscape, xPortrait, yPortrait);
						}
					};
				};

				mOrientationListener.enable();
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if(mCallback != null) {
			mCallback.onFullScreenReady();
		}
	}

	private void rotateScreen(int newPosition, int width, int height, int xLandscape, int yLandscape, int xPortrait, int yPortrait)
	{
		// exit when view is unavailable
		if(getView() == null) {
			return;
		}

		// exit if nothing is changed
		int currentRotation = (int)mContentView.getRotation();
		// Maps the view's present angle back to the position code the switch below sets it from:
		// -90 to ROTATION_180, 0 to ROTATION_90, 90 to ROTATION_0, 180 to ROTATION_270; any other
		// angle leaves ROTATION_0.
		int pos = ROTATION_0; //[-90, 0, 90, 180]
		switch(currentRotation) {
			case -90:
				pos = ROTATION_180;
				break;
			case 0:
				pos = ROTATION_90;
				break;
			case 90:
				pos = ROTATION_0;
				break;
			case 180:
				pos = ROTATION_270;
				break;
		}

		if(pos == newPosition)
			return;     // already in that rotation

		// start transition
		mContentView.setVisibility(View.INVISIBLE);
		// beginDelayedTransition records the root's current layout so the rotation, translation
		// and size set below animate from it; the content stays hidden until the end.
		try {
			TransitionManager.beginDelayedTransition((ViewGroup)getView().findViewById(R.id.fullscreen_root), mRotateAnimation);
		}
		catch (Exception ex) {
			// transition could not be started, rotate without animation
		}

		// Landscape cases turn the view by plus or minus 90 degrees and swap its layout width and
		// height so the turned view fills the screen; portrait cases keep the screen size at 0 or
		// 180 degrees.
		switch(newPosition) {

			case ROTATION_270:       // Rotate to Inverted Portrait
				mContentView.setRotation(ROTATION_180);
				mContentView.setTranslationX(-xPortrait);
				mContentView.setTranslationY(-yPortrait);
				mContentView.getLayoutParams().width = width;
				mContentView.getLayoutParams().height = height;
				break;
			case ROTATION_180:   // Rotate to Landscape
				mContentView.setRotation(-90); // ROTATION_270(Inverted_Landscape);

				mContentView.setTranslationX(xLandscape);
				mContentView.setTranslationY(yLandscape);
				mContentView.getLayoutParams().width = height;
				mContentView.getLayoutParams().height = width;
				break;
			case ROTATION_90:    // Rotate to Portrait
				mContentView.setRotation(0);

				mContentView.setTranslationX(xPortrait);
				mContentView.setTranslationY(yPortrait);
				mContentView.getLayoutParams().width = width;
				mContentView.getLayoutParams().height = height;
				break;
			case ROTATION_0:     // Rotate to Inverted Landscape
				mContentView.setRotation(90); // ROTATION_90(Landscape);
				mContentView.setTranslationX(xLandscape);
				mContentView.setTranslationY(yLandscape);
				mContentView.getLayoutParams().width = height;
				mContentView.getLayoutParams().height = width;
				break;
		}

		// Needed because the layout params were changed in place, which alone does not start a new
		// layout.
		mContentView.requestLayout();
		mContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Outside callers cannot show the fragment through these overloads; only the private show
	 * reaches DialogFragment's implementation.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		// this version of the show method is not used
		return -1;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		// this version of the show method is not used
	}

	@Override
	public void showNow(FragmentManager manager, String tag)
	{
		// this version of the show method is not used
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A rotation still posted to the handler may run after this; rotateScreen then returns
		// early since getView() is null, and disabling the listener stops further sensor updates.
		mContentView = null;

		if(mOrientationListener != null) {
			mOrientationListener.disable();
		}
	}

	/**
	 * Sorts a sensor angle into position codes: 45 to 134 gives ROTATION_180, 135 to 224
	 * ROTATION_270, 225 to 314 ROTATION_0, anything else ROTATION_90, including the -1 the
	 * listener reports for an unknown angle. For example 100 gives ROTATION_180, which
	 * rotateScreen shows as -90 degrees.
	 */
	private int getScreenPositioning(int orientation)
	{
		if((orientation < 315) && (orientation >= 45)) {
			if(orientation < 135) {
				return ROTATION_180; // ROTATION_270(Inverted_LandscapeY);
			} else if(orientation < 225) {
				return ROTATION_270; // ROTATION_180(Inverted_Portrait);
			}

			return ROTATION_0;    // ROTATION_90(LandscapeY)
		}

		return ROTATION_90;       // ROTATION_0(Portrait);
	}

	/**
	 * Called once the fragment's view exists, with the content view already inside it.
	 */
	public interface FullScreenCallback
	{
		void onFullScreenReady();
	}

	/**
	 * The only route by which callers show or close the full-screen fragment.
	 */
	public interface FullScreenInterface
	{
		void showFullScreen(
				View fullscreenView, FragmentActivity parentActivity, FullScreenCallback callback);

		void closeFullScreen();
	}
}
