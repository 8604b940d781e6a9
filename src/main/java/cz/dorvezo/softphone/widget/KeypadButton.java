package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A key of a dial pad; its tag is the character it types.
 */
public class KeypadButton extends AppCompatButton {

	/**
	 * Only the layout constructor exists, so keys are declared in XML layouts.
	 */
	public KeypadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
