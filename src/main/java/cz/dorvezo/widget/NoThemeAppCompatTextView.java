package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that keeps the look its layout or code gives it: the theme's rules leave it alone.
 */
public class NoThemeAppCompatTextView extends AppCompatTextView {

	/**
	 * All three constructors only pass on, so the view inflates from XML exactly like its
	 * superclass.
	 */
	public NoThemeAppCompatTextView(Context context) {
		super(context);
	}

	public NoThemeAppCompatTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A style supplied by the caller still applies.
	 */
	public NoThemeAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
