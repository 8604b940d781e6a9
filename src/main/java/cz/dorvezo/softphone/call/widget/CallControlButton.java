package cz.dorvezo.softphone.call.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * A button of the call controls: an icon ({@code android:src}) over a label ({@code android:text}).
 * Its click listener goes to the icon, so a click's view has this control as its parent.
 */
public class CallControlButton extends LinearLayout {
    /**
     * Indices 0 and 1 of the TypedArray read below follow the order of this array.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageButton mButton;
    private final TextView mLabel;
    private int mColor;
    private int mPressedColor;
    @Nullable
    private ValueAnimator mAnimator;

    public CallControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mColor = AndroidUtil.getColor(R.color.call_control_button_color);
        mPressedColor = AndroidUtil.getColor(R.color.call_control_button_pressed_color);

        mButton = new ImageButton(context);
        mLabel = new TextView(context);
        // The array is recycled right after reading, so it must not be used after that.
        final TypedArray array = context.obtainStyledAttributes(attrs, ATTRS);
        mButton.setImageDrawable(array.getDrawable(0));
        mLabel.setText(array.getText(1));
        array.recycle();
        // The label doubles as the icon's content description, and setText keeps the two in step.
        mButton.setContentDescription(mLabel.getText());
        mButton.setBackgroundColor(mColor);
        addView(mButton);
        addView(mLabel);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    /**
     * A click on the control is a click on its icon.
     */
    @Override
    public boolean performClick() {
        return mButton.performClick();
    }

    public void setText(CharSequence text) {
        mLabel.setText(text);
        mButton.setContentDescription(text);
    }

    public ImageButton getIconView() {
        return mButton;
    }

    /**
     * Sets the colors of the button as it stands and when it is on (e.g. a held call).
     */
    public void setColors(int color, int pressedColor) {
        mColor = color;
        mPressedColor = pressedColor;
        setButtonBackground(color);
    }

    public int getColor() {
        return mColor;
    }

    public int getPressedColor() {
        return mPressedColor;
    }

    public void setButtonBackground(int color) {
        mButton.setBackgroundColor(color);
    }

    /**
     * Pulses the button's background between its color and {@code color}, until stopped.
     */
    public void playBackgroundAnimation(int color) {
        // A second call while the pulse runs is ignored, even with another color. Stop the pulse
        // first to change it.
        if (mAnimator != null)
            return;
        // The start color is mColor as it is now. A later setColors does not change a running
        // pulse.
        mAnimator = ValueAnimator.ofArgb(mColor, color);
        // One pass takes 800 ms and then reverses, so a full pulse takes 1.6 s.
        mAnimator.setDuration(800);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(animation -> setButtonBackground((int) animation.getAnimatedValue()));
        mAnimator.start();
    }

    public void stopBackgroundAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Restores the normal color, even when nothing was playing.
        setButtonBackground(mColor);
    }
}
