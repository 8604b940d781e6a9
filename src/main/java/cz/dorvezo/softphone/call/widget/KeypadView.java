/*
 * Hosts the in-call keypad layout and wires listeners to its digit keys. Each digit listener
 * setter stores its listener and then walks the view tree under R.id.keys, attaching the listener
 * to every KeypadButton found at any depth. The dismiss button gets its listener directly.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.ActionButton;
import cz.dorvezo.softphone.widget.KeypadButton;

public class KeypadView extends RelativeLayout {

    private OnTouchListener mDigitsOnTouchListener;
    private OnClickListener mDigitsOnClickListener;

    private final ActionButton mDismissButton;

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.call_keypad, this);
        mDismissButton = findViewById(R.id.call_keypad_dismiss);
    }

    /**
     * Depth-first walk using the stored mDigitsOnTouchListener, so calling it before
     * setOnDigitsTouchListener attaches null. A KeypadButton is not searched further even if it
     * has children; other ViewGroups are descended into.
     */
    public void setDigitsOnTouchListener(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);
            if(child instanceof KeypadButton)
                child.setOnTouchListener(mDigitsOnTouchListener);
            else if (child instanceof ViewGroup)
                setDigitsOnTouchListener((ViewGroup) child);
        }
    }

    /**
     * Same walk as the touch variant, attaching the stored click listener; buttons added to the
     * tree later are not covered until this runs again.
     */
    public void setDigitsOnClickListener(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);
            if(child instanceof KeypadButton)
                child.setOnClickListener(mDigitsOnClickListener);
            else if (child instanceof ViewGroup)
                setDigitsOnClickListener((ViewGroup) child);
        }
    }

    /**
     * The listener is stored before the walk because the walk reads the field, not the argument.
     */
    public void setOnDigitsTouchListener(OnTouchListener onDigitsTouchListener) {
        mDigitsOnTouchListener = onDigitsTouchListener;
        ViewGroup viewGroup = findViewById(R.id.keys);
        setDigitsOnTouchListener(viewGroup);
    }

    public void setOnDigitsClickListener(OnClickListener onDigitsClickListener) {
        mDigitsOnClickListener = onDigitsClickListener;
        ViewGroup viewGroup = findViewById(R.id.keys);
        setDigitsOnClickListener(viewGroup);
    }

    public void setOnDismissClickedListener(OnClickListener onDismissClickedListener) {
        mDismissButton.setOnClickListener(onDismissClickedListener);
    }
}
