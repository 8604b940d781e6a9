/*
 * Backs a grid with the buttons held in the action button storage taken from the GUI context. The
 * count and items are read from that storage on every call. Each cell is styled by
 * ActionButtonStyler, and a click passes that cell's action to the consumer given at construction.
 */
package cz.dorvezo.softphone.call.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.call.util.ActionButtonStyler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.function.Consumer;

/**
 * The action buttons of the app, each sending its action to the consumer when clicked.
 */
public class InCallDtmfGridAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ActionButtonStyler mStyler;
    private final Consumer<Action> mOnAction;
    /**
     * Fetched once when the adapter is built. getCount and getItem then read from it every time
     * they are called, rather than from a copy.
     */
    private final ActionButtonStorage mStorage = SoftphoneGuiContext.instance().getActionButtonStorage();

    public InCallDtmfGridAdapter(LayoutInflater inflater, ImageLoader imageLoader, Consumer<Action> onAction) {
        mInflater = inflater;
        mStyler = new ActionButtonStyler(imageLoader);
        mOnAction = onAction;
    }

    @Override
    public int getCount() {
        return mStorage.getItemCount();
    }

    @Override
    public ActionButtonItem getItem(int position) {
        return mStorage.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the position and not the button.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when the list offers one. Otherwise the item layout is
        // inflated without being attached, as the adapter contract requires.
        final View view = convertView != null ? convertView : mInflater.inflate(R.layout.in_call_dtmf_item, parent, false);
        final ActionButtonItem item = getItem(position);
        mStyler.apply(view, item);
        // The listener is set again on each bind, so a recycled cell sends the action of the item
        // it shows now and not the one it showed before.
        view.setOnClickListener(v -> mOnAction.accept(item.getAction()));
        return view;
    }
}
