/*
 * Builds a popup menu in code: the inflated layout's root is the container, and each added item, a
 * TextView with an optional start icon, is appended in call order. Items are kept by id, so their
 * text, visibility and enabled state can be changed after adding; unknown ids are ignored. A click
 * dismisses the window, then passes the item's id to the listener if one is set.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A popup menu: items with an id, a text and an optional icon, which can be hidden or disabled.
 * The layout's root is the container of the items.
 */
public class MenuPopup {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int id);
	}

	private final Context mContext;
	private final ViewGroup mContainer;
	private final PopupWindow mWindow;
	/**
	 * Reusing an id replaces the map entry, but the older view stays in the container and no
	 * longer takes updates.
	 */
	private final Map<Integer, TextView> mItems = new LinkedHashMap<>();
	private OnMenuItemClickListener mListener;

	public MenuPopup(Context context, @LayoutRes int layout) {
		mContext = context;
		mContainer = (ViewGroup) LayoutInflater.from(context).inflate(layout, null, false);
		mWindow = new PopupWindow(mContainer, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void addMenu(int id, String text, Drawable icon) {
		final TextView item = new TextView(mContext);
		item.setText(text);
		item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
		item.setOnClickListener(v -> {
			mWindow.dismiss();
			if (mListener != null)
				mListener.onMenuItemClick(id);
		});
		mItems.put(id, item);
		mContainer.addView(item);
	}

	public void changeMenuText(String text, int id) {
		final TextView item = mItems.get(id);
		if (item != null)
			item.setText(text);
	}

	public void changeMenuVisibility(boolean visible, int id) {
		final TextView item = mItems.get(id);
		if (item != null)
			item.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setEnabledMenu(int id, boolean enabled) {
		final TextView item = mItems.get(id);
		if (item != null) {
			item.setEnabled(enabled);
			// A disabled item is also dimmed to 0.3 alpha.
			item.setAlpha(enabled ? 1f : 0.3f);
		}
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	/** Shows the menu below {@code anchor}. */
	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
