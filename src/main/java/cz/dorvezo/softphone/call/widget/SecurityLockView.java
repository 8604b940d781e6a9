/*
 * Builds a horizontal row in code: a lock image followed by a text, centred vertically.
 * setSecurityText changes the text and also makes it the whole view's content description, so
 * accessibility reads the same words. setSecureImage only swaps the picture, so the two are set
 * separately.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * A lock showing how a stream of the call is secured: the lock's picture and the key exchange.
 */
public class SecurityLockView extends LinearLayout {
    private final ImageView mImage;
    private final TextView mText;

    public SecurityLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mImage = new ImageView(context);
        mText = new TextView(context);
        addView(mImage);
        addView(mText);
    }

    public void setSecurityText(String text) {
        mText.setText(text);
        setContentDescription(text);
    }

    public void setSecureImage(@DrawableRes int image) {
        mImage.setImageResource(image);
    }
}
