/*
 * Abstract spinner adapter that shows each item's text in one TextView with a leading icon from
 * the subclass, drawing the row at the active position in the active color for both text and icon.
 * getView delegates to getDropDownView, so the closed spinner and its drop-down list look the
 * same. setActivePosition moves the highlight, which shows up the next time rows are bound.
 */
package cz.dorvezo.softphone.call.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

import java.util.List;

public abstract class CallActionItemAdapter extends ArrayAdapter<SpannableString> {

    private final Context mContext;
    /**
     * Compared by equality against each row index, so a value outside the list highlights no row.
     */
    private int mActivePosition;
    private final int mActiveColor;
    private final int mNormalColor;

    public CallActionItemAdapter(Context context, List<SpannableString> items, int activePosition) {
        super(context, R.layout.call_action_item, items);
        mContext = context;
        mActivePosition = activePosition;
        mActiveColor = AndroidUtil.getColor(R.color.call_action_item_active_color);
        mNormalColor = AndroidUtil.getColor(R.color.call_action_item_normal_color);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no view to recycle; the ViewHolder kept in the
        // tag saves a findViewById on every later bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.call_action_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mItemView = convertView.findViewById(R.id.item_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // toString drops any spans, so only the plain characters of the SpannableString reach the
        // TextView.
        String item = getItem(position).toString();
        Drawable drawable = getItemDrawable(position);
        // A null drawable leaves the row without an icon, because null is passed as the left
        // compound drawable below.
        if (drawable != null) {
            // Only the active row's icon is tinted; other rows show the drawable as
            // getItemDrawable returns it.
            if (position == mActivePosition)
                DrawableCompat.setTint(drawable, mActiveColor);
        }
        viewHolder.mItemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        viewHolder.mItemView.setText(item);
        viewHolder.mItemView.setTextColor(position == mActivePosition ? mActiveColor : mNormalColor);

        return convertView;
    }

    /**
     * Triggers no redraw itself; rows change color only when the list rebinds them.
     */
    public void setActivePosition(int activePosition) {
        mActivePosition = activePosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    /**
     * @param position item index
     * @return the drawable of the item being displayed in that position
     */
    protected abstract Drawable getItemDrawable(int position);

    static class ViewHolder {
        TextView mItemView;
    }
}
