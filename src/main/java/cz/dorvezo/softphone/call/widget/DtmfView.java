/*
 * Shows the DTMF digits sent during a call as a strip with a close icon. It starts hidden and
 * becomes visible on the first setText. The close icon notifies the listener, then clears the text
 * and hides the strip.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class DtmfView extends RelativeLayout {

    private final TextView mDtmfView;
    private final ImageView mDeleteView;
    private OnCrossClickedListener mOnCrossClickedListener;

    public DtmfView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.dtmf_view, this);

        mDtmfView = findViewById(R.id.calldmtf);
        mDeleteView = findViewById(R.id.dtmf_cross);
        // The listener is notified first; the strip is then emptied and hidden until the next
        // setText.
        mDeleteView.setOnClickListener(view -> {
            if (mOnCrossClickedListener != null)
                mOnCrossClickedListener.onCrossClicked();
            mDtmfView.setText("");
            setVisibility(GONE);
        });

        // The close icon can be replaced through the ImageButton src attribute, falling back to
        // the close drawable; either way it is then tinted white.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);

        mDeleteView.setImageDrawable(AndroidUtil.getDrawable(array.getResourceId(R.styleable.ImageButton_src, R.drawable.ic_close_24dp)));
        DrawableUtil.setDrawableColor(mDeleteView.getDrawable(), AndroidUtil.getColor(R.color.white_color));
        setBackgroundColor(Color.BLACK);
        DrawableUtil.setButtonAlpha(this, 64);

        // The TypedArray must be recycled after the last read; the icon id was already read above.
        array.recycle();
        setVisibility(GONE);
    }

    /**
     * The content description is built from the lbl_dtmf_cd format string with the digits, so
     * screen readers announce the current sequence.
     */
    public void setText(String text) {
        if(getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
        mDtmfView.setText(text);
        mDtmfView.setContentDescription(AndroidUtil.getResources().getString(R.string.lbl_dtmf_cd, text));
    }

    public void setOnCrossClickedListener(OnCrossClickedListener listener) {
        mOnCrossClickedListener = listener;
    }

    public interface OnCrossClickedListener {
        void onCrossClicked();
    }
}
