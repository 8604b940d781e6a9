/*
 * Builds a compound row by inflating message_info_item into this RelativeLayout, with a text line,
 * a date line, an icon and two dividers. The XML attributes showDivider1, showDivider2 and
 * showIcon set their starting visibility, and each is hidden when left unset. The setters then let
 * callers fill in the text, a leading drawable, the icon and the date, and toggle only the second
 * divider.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class MessageInfoItemView extends RelativeLayout {

    private final TextView mInfoView;
    private final TextView mDateView;
    private final View mDividerView1;
    private final View mDividerView2;
    private final ImageView mIconView;

    public MessageInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.message_info_item, this);
        mIconView = findViewById(R.id.icon_view);
        mInfoView = (TextView) findViewById(R.id.info_view);
        mDateView = (TextView) findViewById(R.id.date_view);
        mDividerView1 = findViewById(R.id.divider_view1);
        mDividerView2 = findViewById(R.id.divider_view2);
        init(attrs);
    }

    /**
     * The TypedArray is recycled after the three flags are read; an unset flag leaves its view
     * GONE.
     */
    private void init(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MessageInfoItemView);
        boolean divider1Visible = styledAttrs.getBoolean(R.styleable.MessageInfoItemView_showDivider1, false);
        mDividerView1.setVisibility(divider1Visible ? VISIBLE : GONE);
        boolean divider2Visible = styledAttrs.getBoolean(R.styleable.MessageInfoItemView_showDivider2, false);
        mDividerView2.setVisibility(divider2Visible ? VISIBLE : GONE);
        boolean iconVisible = styledAttrs.getBoolean(R.styleable.MessageInfoItemView_showIcon, false);
        mIconView.setVisibility(iconVisible ? VISIBLE : GONE);
        styledAttrs.recycle();
    }

    public void setInfo(String info) {
        mInfoView.setText(info);
    }

    /**
     * Puts the drawable at the start edge of the text, so it follows layout direction, and sizes
     * it to its intrinsic bounds.
     */
    public void setInfoDrawable(Drawable drawable) {
        mInfoView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setIconDrawable(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
    }

    public void setDate(String date) {
        mDateView.setText(date);
    }

    /**
     * Only the second divider is affected; the first keeps the visibility set from XML.
     */
    public void setDividerVisibility(int state) {
        mDividerView2.setVisibility(state);
    }
}
