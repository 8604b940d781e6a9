/*
 * Shows the storage's entries in a three-column grid through an inner adapter that reads the
 * storage by position on each bind, so any change only needs notifyDataSetChanged. The fragment
 * registers with the storage in onCreate and unregisters in onDestroy. Storage changes also toggle
 * the empty view, and busy lamp field callbacks redraw every cell. Each cell's line state comes
 * from the engine only when the entry uses its account for the busy lamp field.
 */
package cz.dorvezo.softphone.quickdial;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;

/**
 * The quick dial tab: a grid of the stored entries, each with its portrait and the state of its line
 * when its account watches it. A tap calls the entry, a long press edits it, the button adds one.
 */
public class QuickDialFragment extends HomeFragment implements QuickDialStorage.ChangeCallback, Listeners.OnBlfStateChanged {

	private static final int COLUMNS = 3;

	private QuickDialStorage mStorage;
	private ImageLoader mImageLoader;
	private final Adapter mAdapter = new Adapter();
	/**
	 * Set in onCreateView, but storage callbacks can come earlier because registration happens in
	 * onCreate; hence the null check in onStorageChanged.
	 */
	private View mEmpty;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStorage = QuickDialUtil.getStorage();
		mStorage.registerCallback(this);
		mImageLoader = ImageLoader.create(requireContext());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.quick_dial_fragment, container, false);
		final RecyclerView grid = view.findViewById(R.id.quick_dial_grid);
		grid.setLayoutManager(new GridLayoutManager(requireContext(), COLUMNS));
		grid.setAdapter(mAdapter);
		mEmpty = view.findViewById(R.id.quick_dial_empty);
		view.findViewById(R.id.quick_dial_add).setOnClickListener(v -> edit(null));
		// Runs once here to set the empty view for the current contents.
		onStorageChanged();
		return view;
	}

	@Override
	public void onDestroy() {
		// Unregisters in onDestroy, matching the registration in onCreate, so the storage stops
		// calling back into a destroyed fragment.
		mStorage.unRegisterCallback(this);
		super.onDestroy();
	}

	@Override
	public void onStorageChanged() {
		mAdapter.notifyDataSetChanged();
		if (mEmpty != null)
			mEmpty.setVisibility(mStorage.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBlfStateChanged(String uri, BusyLampField.State state) {
		// Any state change redraws all cells, since the uri is not mapped to a position.
		mAdapter.notifyDataSetChanged();
	}

	private void edit(@Nullable String itemId) {
		startActivity(QuickDialEditActivity.createIntent(requireContext(), itemId));
	}

	private void call(QuickDialItem item) {
		// Calls through the associated account only when the entry uses it for calls; otherwise
		// null is passed.
		Utils.performCallAction(item.getUri(), DialActionSet.dialActionSetForSingleTap(), "quick_dial",
				item.usesAssociatedAccountForCalls() ? item.getAssociatedAccount() : null);
	}

	/**
	 * @return the state of the entry's line; Unknown when its account doesn't watch it
	 */
	private static BusyLampField.State getState(QuickDialItem item) {
		return item.usesAssociatedAccountForBlf() ? Instance.Blf.getState(item.getUri()) : BusyLampField.State.Unknown;
	}

	@Nullable
	private String getStateLabel(BusyLampField.State state) {
		// States without a label, such as Unknown, return null, so the cell's description is just
		// the name.
		switch (state) {
			case Idle:
				return getString(R.string.blf_state_idle);
			case Ringing:
				return getString(R.string.blf_state_ringing);
			case Established:
				return getString(R.string.blf_state_established);
			case Error:
				return getString(R.string.blf_state_error);
			default:
				return null;
		}
	}

	private static final class Holder extends RecyclerView.ViewHolder {
		final ContactCircleView avatar;
		final TextView name;

		Holder(View view) {
			super(view);
			avatar = view.findViewById(R.id.quick_dial_item_avatar);
			name = view.findViewById(R.id.quick_dial_item_name);
		}
	}

	private final class Adapter extends RecyclerView.Adapter<Holder> {
		@NonNull
		@Override
		public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_dial_item, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull Holder holder, int position) {
			final QuickDialItem item = mStorage.getItem(position);
			// An empty display name falls back to the uri, which then serves as both the label and
			// the seed of the default avatar.
			final String name = TextUtils.isEmpty(item.getDisplayName()) ? item.getUri() : item.getDisplayName();
			holder.name.setText(name);

			// The default drawable shows first. The loaded bitmap replaces it only when one
			// arrives, since a null bitmap is ignored.
			holder.avatar.setIconDrawable(AvatarDrawable.getDefaultImage(name, item.getId(), QuickDialUtil.getIconSize() / 2, true));
			mImageLoader.loadQuickDialAvatar(item, false, bitmap -> {
				if (bitmap != null)
					holder.avatar.setBitmap(bitmap);
			});
			final BusyLampField.State state = getState(item);
			holder.avatar.setStatus(state);
			final String stateLabel = getStateLabel(state);
			// Example: a cell named Reception in the Ringing state gets the quick_dial_item_state
			// string built from both. In the Unknown state it gets just Reception.
			holder.itemView.setContentDescription(stateLabel == null ? name : getString(R.string.quick_dial_item_state, name, stateLabel));

			holder.itemView.setOnClickListener(v -> call(item));
			holder.itemView.setOnLongClickListener(v -> {
				edit(item.getId());
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return mStorage.getItemCount();
		}
	}
}
