/*
 * A keyed widget that shows a title over a RecyclerView of entries, taken from the subclass's
 * loadItems and drawn by its adapter. Long-press drag is off, so a drag starts only when
 * mDragStartListener is called. Each move goes to the adapter's moveItem, and the end of a drag
 * goes to notifyOrderChanged. load reloads the entries only once createView has made the adapter.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.theme.Theme;

import java.util.Optional;

/**
 * A list of entries the user enables and drags into order; the value is the enabled entries'
 * values, in order, comma separated.
 */
public abstract class Item extends KeyedWidget implements DraggableAdapter.OnItemOrderChanged
{
	public static class Attributes extends KeyedWidget.Attributes
	{
		/**
		 * The header of the enabled entries.
		 * <p>
		 * TYPE: String (optional)
		 */
		public static final String TITLE_ENABLED = "titleEnabled";
		/**
		 * The header of the disabled entries.
		 * <p>
		 * TYPE: String (optional)
		 */
		public static final String TITLE_DISABLED = "titleDisabled";
	}

	private final String mTitleEnabled;
	private final String mTitleDisabled;
	/**
	 * Set in createView; until then it is null, and a drag request does nothing.
	 */
	@Nullable
	private ItemTouchHelper mTouchHelper;
	@Nullable
	private DraggableAdapter mAdapter;
	@Nullable
	private ItemsList<String> mItems;

	/**
	 * Starts a drag of the given holder through the touch helper; any call made before createView
	 * is ignored.
	 */
	protected final DraggableAdapter.OnStartDragListener mDragStartListener = holder -> {
		if (mTouchHelper != null)
		{
			mTouchHelper.startDrag(holder);
		}
	};

	protected Item(Log log, @Nullable Json.Dict params)
	{
		super(log, params);
		mTitleEnabled = params == null ? null : Theme.getString(params.get(Attributes.TITLE_ENABLED));
		mTitleDisabled = params == null ? null : Theme.getString(params.get(Attributes.TITLE_DISABLED));
	}

	protected abstract ItemsList<String> loadItems();

	protected abstract DraggableAdapter getAdapter();

	protected String getTitleEnabled()
	{
		return mTitleEnabled;
	}

	protected String getTitleDisabled()
	{
		return mTitleDisabled;
	}

	/**
	 * @return the entries as the user arranged them, once the view shows them
	 */
	protected Optional<ItemsList<String>> getCurrentItemsList()
	{
		// Empty until createView has filled mItems; after that, load replaces them.
		return Optional.ofNullable(mItems);
	}

	@Override
	public void load(Storage storage)
	{
		super.load(storage);
		// Before createView there is no adapter, and createView loads the entries itself.
		if (mAdapter != null)
		{
			mItems = loadItems();
			mAdapter.setItems(mItems);
		}
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout layout = createParentLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		View title = createTitleView(activity);
		if (title != null)
		{
			layout.addView(title);
		}

		RecyclerView list = new RecyclerView(activity);
		list.setTag(this);
		list.setLayoutManager(new LinearLayoutManager(activity));
		mAdapter = getAdapter();
		mItems = loadItems();
		mAdapter.setItems(mItems);
		list.setAdapter(mAdapter);

		DraggableAdapter adapter = mAdapter;
		// UP | DOWN as drag directions and 0 as swipe directions: entries move only vertically and
		// can't be swiped away, which is why onSwiped is empty.
		mTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
		{
			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to)
			{
				// The adapter decides whether the move happens; the boolean it returns tells the
				// helper whether the move took place.
				return adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
			{
			}

			@Override
			public boolean isLongPressDragEnabled()
			{
				// A long press does not start a drag; drags start only through mDragStartListener.
				return false;
			}

			@Override
			public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
			{
				super.clearView(recyclerView, viewHolder);
				// ItemTouchHelper calls clearView when a drag ends, so the adapter reports the new
				// order once per drag, not once per move step.
				adapter.notifyOrderChanged();
			}
		});
		mTouchHelper.attachToRecyclerView(list);
		layout.addView(list);
		return layout;
	}
}
