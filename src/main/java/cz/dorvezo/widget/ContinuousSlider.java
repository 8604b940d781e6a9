/*
 * Maps a float range from 0 to max onto 1000 bar positions.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A slider that takes any value in its range (in fine steps).
 */
public class ContinuousSlider extends BaseSlider {
	private static final int POSITIONS = 1000;

	public ContinuousSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getPositionCount() {
		return POSITIONS;
	}

	@Override
	protected float toProgress(int position, float max) {
		return max * position / POSITIONS;
	}

	@Override
	protected int toPosition(float progress, float max) {
		// A max of 0 or less gives position 0 rather than dividing by it; max 2.5 and progress 1
		// give 1/2.5*1000 = 400.
		return max <= 0 ? 0 : Math.round(progress / max * POSITIONS);
	}
}
