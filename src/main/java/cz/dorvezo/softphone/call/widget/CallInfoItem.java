/*
 * Builds a horizontal row in code: a title read from android:text that takes the remaining width,
 * then a text value and an image value. setInfoText and setInfoDrawable each show their own view
 * and hide the other, so only one value shows and the latest call decides which.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * A line of the call info: its title ({@code android:text}) and its value, a text or a picture.
 */
public class CallInfoItem extends LinearLayout {
    /**
     * Only android:text is read, so index 0 in the TypedArray is this attribute.
     */
    private static final int[] ATTRS = {android.R.attr.text};

    private final TextView mInfoText;
    private final ImageView mInfoImage;

    public CallInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = new TextView(context);
        final TypedArray array = context.obtainStyledAttributes(attrs, ATTRS);
        title.setText(array.getText(0));
        // The TypedArray is recycled once it has been read, as the framework expects.
        array.recycle();
        mInfoText = new TextView(context);
        mInfoImage = new ImageView(context);
        // The image starts hidden, so the row shows the empty text view until a value is set.
        mInfoImage.setVisibility(GONE);
        // Zero width with weight 1 makes the title fill the space the value leaves, which pushes
        // the value to the end of the row.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mInfoText);
        addView(mInfoImage);
    }

    public void setInfoText(String text) {
        mInfoText.setText(text);
        mInfoText.setVisibility(VISIBLE);
        mInfoImage.setVisibility(GONE);
    }

    /**
     * This sets the description of the text value only; the image gets its own description in
     * setInfoDrawable.
     */
    public void setInfoContentDescription(String description) {
        mInfoText.setContentDescription(description);
    }

    public void setInfoDrawable(@DrawableRes int image, String contentDescription) {
        mInfoImage.setImageResource(image);
        mInfoImage.setContentDescription(contentDescription);
        mInfoImage.setVisibility(VISIBLE);
        mInfoText.setVisibility(GONE);
    }
}
