/*
 * Keeps its visible state in one place: updateEmptyState derives the list, spinner, progress bar,
 * message and reload button from whether the adapter is empty, whether its loader has a search
 * string, and whether a reload is in progress. A reload sets the loading flag, and an observer on
 * the adapter clears it on the next data change, so a reload shows as running until the adapter
 * reports new data.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.gui.softphone.databinding.ContactListViewBinding;

/**
 * A list of contacts with fast scrolling by sections. When it is empty it says so (that nothing
 * matches while searching) and offers to reload the contacts, as does pulling it down.
 */
public class ContactListView extends FrameLayout {

	private final ContactListViewBinding mBinding;
	@Nullable
	private ContactAdapter mAdapter;
	@Nullable
	private Runnable mOnReload;
	private boolean mLoading;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mLoading = false;
			updateEmptyState();
		}
	};

	public ContactListView(Context context) {
		this(context, null);
	}

	public ContactListView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mBinding = ContactListViewBinding.inflate(LayoutInflater.from(context), this);
		mBinding.contacts.setFastScrollEnabled(true);
		mBinding.contactsSwipeRefresh.setOnRefreshListener(this::reload);
		mBinding.reloadContacts.setOnClickListener(v -> reload());
		updateEmptyState();
	}

	/**
	 * Moves the observer from the old adapter to the new one, so a change in a replaced adapter
	 * cannot end loading.
	 */
	public void setAdapter(ContactAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		adapter.registerDataSetObserver(mObserver);
		mBinding.contacts.setAdapter(adapter);
		updateEmptyState();
	}

	/**
	 * @param onReload reads the contacts again; the list shows progress until its adapter changes
	 */
	public void setOnReloadListener(@Nullable Runnable onReload) {
		mOnReload = onReload;
		// Pull-to-refresh is enabled only while there is a reload action to run.
		mBinding.contactsSwipeRefresh.setEnabled(onReload != null);
		updateEmptyState();
	}

	/**
	 * Without a reload listener a swipe just stops the spinner; otherwise it marks loading before
	 * running the listener, and the next data change clears the flag.
	 */
	private void reload() {
		if (mOnReload == null) {
			mBinding.contactsSwipeRefresh.setRefreshing(false);
			return;
		}
		mLoading = true;
		updateEmptyState();
		mOnReload.run();
	}

	private void updateEmptyState() {
		// For example, empty while loading shows only the progress bar; empty and idle shows the
		// message, plus the reload button when not searching and a listener is set; a non-empty
		// list shows the spinner while loading.
		final boolean empty = mAdapter == null || mAdapter.getCount() == 0;
		final boolean searching = mAdapter != null && !TextUtils.isEmpty(mAdapter.getContactLoader().getSearchString());
		mBinding.contactsSwipeRefresh.setRefreshing(mLoading && !empty);
		mBinding.contactsSwipeRefresh.setVisibility(empty ? View.GONE : View.VISIBLE);
		mBinding.noContactsPb.setVisibility(empty && mLoading ? View.VISIBLE : View.GONE);
		mBinding.noContacts.setVisibility(empty && !mLoading ? View.VISIBLE : View.GONE);
		mBinding.noContacts.setText(searching ? R.string.contacts_no_match : R.string.contacts_empty);
		mBinding.reloadContacts.setVisibility(empty && !mLoading && !searching && mOnReload != null ? View.VISIBLE : View.GONE);
	}
}
