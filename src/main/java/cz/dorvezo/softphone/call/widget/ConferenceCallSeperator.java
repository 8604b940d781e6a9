package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * The line under the last call of a conference in the list of calls.
 */
public class ConferenceCallSeperator extends View {

    public ConferenceCallSeperator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the color is set here; the size comes from the layout attributes.
        setBackgroundColor(AndroidUtil.getColor(R.color.conference_call_separator_color));
    }
}
