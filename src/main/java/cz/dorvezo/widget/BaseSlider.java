package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A slider over a range from 0 to a maximum, with a listener told of the user's changes.
 * Subclasses say how the bar's positions map to values.
 */
public abstract class BaseSlider extends FrameLayout {
	private final SeekBar mSeekBar;
	private float mMax = 1.0f;
	private float mProgress;
	private OnProgressChangeListener mListener;

	public BaseSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSeekBar = new AppCompatSeekBar(context);
		// This runs from the constructor before subclass fields are set, so getPositionCount must
		// not depend on them. ContinuousSlider uses a static constant.
		mSeekBar.setMax(getPositionCount());
		addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				// setProgress reports its own changes with fromUser false. Ignoring them here
				// avoids a second report and keeps mProgress from being replaced by a rounded
				// value.
				if (!fromUser)
					return;
				// mProgress keeps the exact value; the bar only holds a position.
				mProgress = toProgress(position, mMax);
				if (mListener != null)
					mListener.onProgressChanged(BaseSlider.this, mProgress, true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mListener != null)
					mListener.onStartTracking(BaseSlider.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mListener != null)
					mListener.onStopTracking(BaseSlider.this);
			}
		});
	}

	/**
	 * @return how many steps the bar has from 0 to the maximum
	 */
	protected abstract int getPositionCount();

	/**
	 * @return the value that the bar's position stands for
	 */
	protected abstract float toProgress(int position, float max);

	/**
	 * @return the bar's position for the value
	 */
	protected abstract int toPosition(float progress, float max);

	public void setMax(float max) {
		mMax = max;
		// Lowering the maximum pulls the value down with it. setProgress also moves the bar to the
		// new scale.
		setProgress(Math.min(mProgress, max));
	}

	public void setProgress(float progress) {
		// The value is kept within 0..mMax: with max 2, 3 becomes 2 and -1 becomes 0. The listener
		// is told even when nothing changed.
		mProgress = Math.max(0, Math.min(progress, mMax));
		mSeekBar.setProgress(toPosition(mProgress, mMax));
		if (mListener != null)
			mListener.onProgressChanged(this, mProgress, false);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		mListener = listener;
	}

	public interface OnProgressChangeListener {
		void onProgressChanged(BaseSlider slider, float progress, boolean fromUser);

		void onStartTracking(BaseSlider slider);

		void onStopTracking(BaseSlider slider);
	}
}
