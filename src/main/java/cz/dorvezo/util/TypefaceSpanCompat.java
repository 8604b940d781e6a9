package cz.dorvezo.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws a text span in a given typeface (the platform's TypefaceSpan takes a Typeface only from API 28).
 */
final class TypefaceSpanCompat extends MetricAffectingSpan {
	private final Typeface mTypeface;

	TypefaceSpanCompat(Typeface typeface) {
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		// Measuring and drawing use the same typeface, so the measured width matches the drawn
		// text.
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		final Typeface old = paint.getTypeface();
		// Only the family changes; the bold or italic style underneath is kept, and no typeface
		// counts as normal.
		final int style = old == null ? Typeface.NORMAL : old.getStyle();
		paint.setTypeface(Typeface.create(mTypeface, style));
	}
}
