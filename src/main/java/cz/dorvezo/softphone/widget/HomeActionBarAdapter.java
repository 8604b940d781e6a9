/*
 * Keeps the home screen toolbar in step with the selected page, showing the search button and
 * filter buttons only for history and contacts pages. It also swaps the toolbar for a SearchView
 * overlay that it adds to the toolbar's parent frame. Each selected page that supports search
 * becomes the SearchView's listener, so typed queries reach that page. mSearchViewShowing tracks
 * which of the two bars is up.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.util.CheatSheet;

public class HomeActionBarAdapter implements SearchView.BackPressListener {
	private final Toolbar mToolbar;
	private final FrameLayout mToolbarFrame;
	private final View mSearchButton;
	private final SearchView mSearchView;
	private boolean mSearchViewShowing = false;
	private final TextView mHistoryFilter;
	private final TextView mContactFilter;

	public HomeActionBarAdapter(Context context, final Toolbar toolbar) {
		mToolbar = toolbar;
		// The cast requires the toolbar's parent to be a FrameLayout, because the search view is
		// added to it as a sibling that fills the same frame.
		mToolbarFrame = (FrameLayout) toolbar.getParent();

		mSearchButton =  toolbar.findViewById(R.id.search_icon);
		mSearchButton.setOnClickListener(view -> showSearchView(true));
		mSearchView = new SearchView(context);
		mSearchView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
						)
		);
		// It starts GONE, but later hides use INVISIBLE, so after the first toggle it keeps its
		// place in the layout.
		mSearchView.setVisibility(View.GONE);
		mToolbarFrame.addView(mSearchView);
		// The search bar's back arrow calls onBackPressed below, which hides the search bar again.
		mSearchView.setBackPressListener(this);
		mHistoryFilter = toolbar.findViewById(R.id.button_history_filter);
		mContactFilter = toolbar.findViewById(R.id.button_contact_filter);
		CheatSheet.setup(mContactFilter);
		CheatSheet.setup(mHistoryFilter);
	}

	public void onKeyChanged(Preferences.Key<?> key) {
		GuiContext.instance();
	}

	/**
	 * Exactly one of the two bars is visible. Hiding clears the text, which passes through the
	 * SearchView text watcher like any other edit.
	 */
	public void showSearchView(boolean shown) {
		mSearchView.setVisibility(shown ? View.VISIBLE: View.INVISIBLE);
		mToolbar.setVisibility(shown ? View.INVISIBLE: View.VISIBLE);
		if (shown) {
			mSearchView.startInput();
		} else {
			mSearchView.clear();
		}
		mSearchViewShowing = shown;
	}

	public void onFragmentSelected(Fragment page) {
		showTabControls(page);
	}

	/**
	 * All three buttons are hidden and the listener is dropped first. Any other kind of page is
	 * left with no search button and no listener.
	 */
	private void showTabControls(Fragment page) {
		showSearchView(false);
		mSearchView.setSearchViewListener(null);
		mSearchButton.setVisibility(View.GONE);
		mContactFilter.setVisibility(View.GONE);
		mHistoryFilter.setVisibility(View.GONE);
		if (page instanceof BaseHistoryFragment) {
			mSearchButton.setVisibility(View.VISIBLE);
			mHistoryFilter.setVisibility(View.VISIBLE);
			mSearchView.setSearchViewListener((BaseHistoryFragment) page);
		} else if (page instanceof ContactsFragment) {
			mSearchButton.setVisibility(View.VISIBLE);
			// The contact filter is only useful when contacts come from more than one source.
			if (ContactFilterHelper.isMultipleContactSources()) {
				mContactFilter.setVisibility(View.VISIBLE);
			}
			mSearchView.setSearchViewListener((ContactsFragment) page);
		}
	}

	public TextView getContactFilter() {
		return mContactFilter;
	}

	public TextView getHistoryFilterTextView() {
		return mHistoryFilter;
	}

	@Override
	public void onBackPressed() {
		showSearchView(false);
	}

	public SearchView getSearchView() {
		return mSearchView;
	}

	public boolean isSearchViewShowing() {
		return mSearchViewShowing;
	}

	/**
	 * Lets fragments reach the adapter through an activity that implements this interface.
	 */
	public interface HomeActionBarActivity {
		HomeActionBarAdapter getHomeActionBarAdapter();
	}
}
