package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The page of the call controls with the action buttons that send DTMF commands, three a row.
 */
public class InCallDtmfView extends GridView {

    public InCallDtmfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The column count is set after the attributes are read, so it overrides any numColumns in
        // the layout.
        setNumColumns(3);
    }
}
