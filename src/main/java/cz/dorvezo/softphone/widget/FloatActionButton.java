/*
 * An image button for round floating actions, with a static helper that sets the icon of a given
 * button.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A round action button showing the icon of its action.
 */
public class FloatActionButton extends AppCompatImageButton {

	public FloatActionButton(Context context) {
		super(context);
	}

	public FloatActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Same as calling button.setImageDrawable; a null button throws.
	 */
	public static void setActionDrawable(FloatActionButton button, Drawable drawable) {
		button.setImageDrawable(drawable);
	}
}
