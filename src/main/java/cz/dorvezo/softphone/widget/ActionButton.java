package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A button of an action, such as call, delete or dismiss, showing its icon.
 */
public class ActionButton extends AppCompatImageButton {

	/**
	 * Only the XML constructor exists, so the button is made only by inflating a layout.
	 */
	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
