/*
 * Shows an optional header view followed by the entries a subclass supplies. Position 0 is the
 * header only while a header view is set. Every later position is shifted down by the header count
 * before the subclass sees it. The header is a single view that the caller owns; it is moved into
 * whichever FrameLayout holder binds it. Entries are created, bound and counted through the three
 * abstract hooks.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of a detail screen: its header (the picture and name the screen sets), then the entries
 * the subclass makes.
 */
public abstract class DetailActivityAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ENTRY = 1;

	protected final LayoutInflater mInflater;
	@Nullable
	private View mHeaderView;

	public DetailActivityAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Setting or clearing the header changes the item count and shifts every entry position, yet
	 * this method sends no change notification to the RecyclerView.
	 */
	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
	}

	public abstract VH onCreateEntryViewHolder(ViewGroup parent);

	protected abstract void onBindEntryViewHolder(VH holder, int position);

	protected abstract int getEntriesCount();

	private int getHeaderCount() {
		return mHeaderView == null ? 0 : 1;
	}

	@Override
	public int getItemCount() {
		return getHeaderCount() + getEntriesCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position < getHeaderCount() ? TYPE_HEADER : TYPE_ENTRY;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			final FrameLayout container = new FrameLayout(parent.getContext());
			container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new RecyclerView.ViewHolder(container) {
			};
		}
		return onCreateEntryViewHolder(parent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_HEADER) {
			final ViewGroup container = (ViewGroup) holder.itemView;
			// A view can have only one parent, so the header is detached from an earlier container
			// before it is added. If it already sits in this container, nothing is done.
			if (mHeaderView.getParent() != container) {
				if (mHeaderView.getParent() != null)
					((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);
				container.removeAllViews();
				container.addView(mHeaderView);
			}
			return;
		}
		// Example: with a header set, adapter position 3 reaches the subclass as entry 2; without
		// one, it stays 3.
		onBindEntryViewHolder((VH) holder, position - getHeaderCount());
	}
}
