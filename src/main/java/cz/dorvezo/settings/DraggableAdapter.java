/*
 * Lays out one flat list of positions: position 0 is the enabled header, 1 to n are the n enabled
 * entries, n+1 is the disabled header, and the disabled entries follow. Every method turns an
 * adapter position into a list index from the current size of enabled(), so nothing is cached
 * between calls. toggle and moveItem change the lists that enabled() and disabled() return.
 * Ticking a checkbox reports the new order at once. A drag only moves rows through moveItem, and
 * the order is reported when notifyOrderChanged is called.
 */
package cz.dorvezo.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

import java.util.Collections;
import java.util.List;

/**
 * Shows an {@link ItemsList}: a header and the enabled entries, which the user drags into order,
 * then a header and the disabled ones. Ticking an entry moves it between the two.
 */
public abstract class DraggableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface ItemClickedListener
	{
		void onItemPrimaryActionClicked(String item);

		void onItemSecondaryActionClicked(String item);
	}

	public interface OnItemOrderChanged
	{
		/**
		 * @param newOrder the values of the enabled entries, each followed by a comma
		 */
		void onOrderChanged(String newOrder);
	}

	public interface OnStartDragListener
	{
		void onStartDrag(RecyclerView.ViewHolder holder);
	}

	/**
	 * Header positions are the ones for which getItem returns null.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final Context mContext;
	private final OnStartDragListener mDragStartListener;
	private final String mTitleEnabled;
	private final String mTitleDisabled;
	@Nullable
	private final ItemClickedListener mItemClickedListener;
	@Nullable
	private OnItemOrderChanged mOnItemOrderChanged;
	/**
	 * Null until setItems; the adapter then shows just the two headers.
	 */
	@Nullable
	private ItemsList<String> mItems;

	protected DraggableAdapter(Context context, OnStartDragListener dragStartListener, String titleEnabled,
			String titleDisabled, @Nullable ItemClickedListener itemClickedListener)
	{
		mContext = context;
		mDragStartListener = dragStartListener;
		mTitleEnabled = titleEnabled;
		mTitleDisabled = titleDisabled;
		mItemClickedListener = itemClickedListener;
	}

	public void setOnItemOrderChanged(@Nullable OnItemOrderChanged listener)
	{
		mOnItemOrderChanged = listener;
	}

	@SuppressLint("NotifyDataSetChanged")
	public void setItems(@Nullable ItemsList<String> items)
	{
		mItems = items;
		notifyDataSetChanged();
	}

	private List<ItemData<String>> enabled()
	{
		return mItems == null ? Collections.emptyList() : mItems.getEnabledItems();
	}

	private List<ItemData<String>> disabled()
	{
		return mItems == null ? Collections.emptyList() : mItems.getDisabledItems();
	}

	/**
	 * @return the entry at the adapter position, or null for a header
	 */
	@Nullable
	private ItemData<String> getItem(int position)
	{
		// With 2 enabled and 3 disabled entries, the headers are at 0 and 3. Position 2 is enabled
		// index 1, and position 5 is disabled index 5 - 2 - 2 = 1.
		int enabledCount = enabled().size();
		if (position == 0 || position == enabledCount + 1)
		{
			return null;
		}
		return position <= enabledCount ? enabled().get(position - 1) : disabled().get(position - enabledCount - 2);
	}

	@Override
	public int getItemCount()
	{
		// The 2 counts both headers, which are shown even when both lists are empty.
		return enabled().size() + disabled().size() + 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position) == null ? TYPE_HEADER : TYPE_ITEM;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View view = viewType == TYPE_HEADER
				? ViewUtil.API.createTextView(mContext, R.attr.settingsTitleTextStyle)
				: LayoutInflater.from(mContext).inflate(R.layout.form_draggable_item, parent, false);
		// RecyclerView.ViewHolder is abstract, hence the empty subclass. Binding looks up the
		// child views by id each time.
		return new RecyclerView.ViewHolder(view) { };
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		ItemData<String> item = getItem(position);
		// Position 0 is the enabled header, so any other header position is the disabled one.
		if (item == null)
		{
			((TextView) holder.itemView).setText(position == 0 ? mTitleEnabled : mTitleDisabled);
			return;
		}
		// Enabled entries sit at positions 1 to enabledCount. This comparison sets the checkbox,
		// the drag handle and the settings icon.
		boolean isEnabled = position <= enabled().size();
		View view = holder.itemView;
		((TextView) view.findViewById(R.id.draggable_title)).setText(item.getTitle());
		TextView description = view.findViewById(R.id.draggable_description);
		description.setText(item.getDescription());
		description.setVisibility(item.isShowDescription() && item.getDescription() != null ? View.VISIBLE : View.GONE);

		CheckBox checkBox = view.findViewById(R.id.draggable_enabled);
		// A recycled view still carries the listener bound for its previous entry. Clearing it
		// first keeps setChecked from toggling that entry.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(isEnabled);
		checkBox.setOnCheckedChangeListener((button, checked) -> toggle(item, checked));

		ImageView handle = view.findViewById(R.id.draggable_handle);
		// Disabled entries keep the handle's space, so their rows line up with the enabled ones.
		handle.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
		handle.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				mDragStartListener.onStartDrag(holder);
			}
			// Returning false leaves the touch to other handlers. The drag starts from the down
			// event alone.
			return false;
		});

		ImageView settings = view.findViewById(R.id.draggable_settings);
		settings.setVisibility(isEnabled && item.hasSecondaryAction() && mItemClickedListener != null ? View.VISIBLE : View.GONE);
		// The listener is fixed at construction, so either every bound entry gets both click
		// listeners or none does.
		if (mItemClickedListener != null)
		{
			settings.setOnClickListener(v -> mItemClickedListener.onItemSecondaryActionClicked(item.getValue()));
			view.setOnClickListener(v -> mItemClickedListener.onItemPrimaryActionClicked(item.getValue()));
		}
	}

	@SuppressLint("NotifyDataSetChanged")
	private void toggle(ItemData<String> item, boolean enable)
	{
		// Enabling appends the entry to the enabled list, and disabling puts it first in the
		// disabled list. The entry is added only when removing it from the other list succeeded,
		// so it is never added twice.
		if (enable && disabled().remove(item))
		{
			enabled().add(item);
		}
		else if (!enable && enabled().remove(item))
		{
			disabled().add(0, item);
		}
		// Both lists and the disabled header's position change, so the whole list is refreshed
		// before the new order is reported.
		notifyDataSetChanged();
		notifyOrderChanged();
	}

	/**
	 * Moves an enabled entry while the user drags it.
	 *
	 * @return whether both positions hold enabled entries
	 */
	public boolean moveItem(int from, int to)
	{
		int enabledCount = enabled().size();
		// Only positions 1 to enabledCount qualify. With 3 enabled entries, a move to 4, the
		// disabled header, returns false, so no entry is dragged past the header.
		if (from < 1 || to < 1 || from > enabledCount || to > enabledCount)
		{
			return false;
		}
		// Each list index is the adapter position minus 1 because of the header at 0. Removing and
		// re-adding shifts the entries in between by one.
		enabled().add(to - 1, enabled().remove(from - 1));
		// The order listener is not told here; notifyOrderChanged reports the order separately.
		notifyItemMoved(from, to);
		return true;
	}

	/**
	 * Tells the listener the order of the enabled entries.
	 */
	public void notifyOrderChanged()
	{
		if (mOnItemOrderChanged == null)
		{
			return;
		}
		// Values "a" and "b" give "a,b,", and no enabled entries give an empty string.
		StringBuilder order = new StringBuilder();
		for (ItemData<String> item : enabled())
		{
			order.append(item.getValue()).append(',');
		}
		mOnItemOrderChanged.onOrderChanged(order.toString());
	}
}
