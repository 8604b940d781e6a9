/*
 * Keeps the ordered list of fragments shown as tabs, tracks the current tab position and tells
 * fragments when they are selected or deselected. createTabs and updateFragmentsOrder rebuild the
 * list from a TabOrder and reuse fragments whose tag already matches. As a lifecycle observer, the
 * handler deselects the current tab on pause and reselects it on resume. A current position of -1
 * means no tab is selected.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.browser.WebTabFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TabFragmentHandler implements DefaultLifecycleObserver {

	private static final Log LOG = new Log(TabFragmentHandler.class);

	private final List<HomeFragment> mFragments = new ArrayList<>();
	private final TabFragmentFactory mTabFragmentFactory = new TabFragmentFactory();
	private final Context mContext;
	private final Lifecycle mLifecycle;
	/**
	 * Stays -1 until a page is selected or after resetCurrentPosition; the internal select and
	 * deselect helpers skip negative positions.
	 */
	private int mCurrentPosition = -1;

	TabFragmentHandler(Context context, LifecycleOwner lifecycleOwner) {
		mContext = context;
		mLifecycle = lifecycleOwner.getLifecycle();
		mLifecycle.addObserver(this);
	}

	@Override
	public void onResume(@NonNull LifecycleOwner owner) {
		onPageSelectedInternal(mCurrentPosition);
	}

	@Override
	public void onPause(@NonNull LifecycleOwner owner) {
		onPageDeselectedInternal(mCurrentPosition);
	}

	/**
	 * Returns the existing fragment whose tag equals the tab's tag. Otherwise it builds one: from
	 * the factory when the tab has no web URL, or as a browser fragment when it has one. A newly
	 * built fragment is not added to mFragments here.
	 */
	private HomeFragment getFragment(Tab tab, String webUrl) {
		for (HomeFragment fragment : mFragments) {
			if (fragment.getFragmentTag().equals(tab.tag)) {
				return fragment;
			}
		}

		HomeFragment fragment = TextUtils.isEmpty(webUrl) ? mTabFragmentFactory.getTabFragment(tab) : Utils.createBrowserFragment(tab);
		fragment.setFragmentTag(tab.tag);
		return fragment;
	}

	public HomeFragment getFragment(Tab tab) {
		return getFragment(tab, getTabUrl(tab));
	}

	/**
	 * Only quick dial, history and contacts can be backed by a configured web page; any other tab
	 * yields an empty string, which selects the native fragment.
	 */
	public static String getTabUrl(Tab tab) {
		SoftphoneGuiContext context = SoftphoneGuiContext.instance();
		return switch (tab) {
			case QUICK_DIAL -> context.quickdialTabUrl.get();
			case HISTORY -> context.historyTabUrl.get();
			case CONTACTS -> context.contactsTabUrl.get();
			default -> "";
		};
	}

	public void createTabs(@NonNull TabOrder tabs) {
		// The new list is built before mFragments is cleared, so getFragment can still find and
		// reuse fragments with matching tags; clearing first would make every tab a new instance.
		List<HomeFragment> fragments = tabs.stream()
				.map(tab -> getFragment(tab, getTabUrl(tab)))
				.collect(Collectors.toList());
		mFragments.clear();
		mFragments.addAll(fragments);
	}

	private List<HomeFragment> getTabFragments() {
		return mFragments;
	}

	public int getTabFragmentsCount() {
		return getTabFragments().size();
	}

	public void removeTabFragment(HomeFragment fragment) {
		getTabFragments().remove(fragment);
	}

	public void addTabFragment(HomeFragment fragment) {
		addTabFragment(getTabFragments().size(), fragment);
	}

	public void addTabFragment(int position, HomeFragment fragment) {
		// A fragment already in the list, or one that is not among the six accepted tab types, is
		// logged and not added. The position must be from 0 to the list size, since ArrayList.add
		// throws otherwise.
		if (getTabFragments().contains(fragment) || !(fragment instanceof QuickDialFragment
				|| fragment instanceof BaseHistoryFragment
				|| fragment instanceof KeypadFragment
				|| fragment instanceof ContactsFragment
				|| fragment instanceof MessagesFragment
				|| fragment instanceof WebTabFragment)) {
			LOG.warning("Unexpected fragment: %s", Types.getClass(fragment));
			return;
		}
		getTabFragments().add(position, fragment);
	}

	public HomeFragment getTabFragment(int position) {
		if (position < 0 || position >= getTabFragments().size()) {
			return null;
		}
		return getTabFragments().get(position);
	}

	public void updateFragmentsOrder(@NonNull TabOrder currentTabOrder, @NonNull String userTabOrderStr) {
		currentTabOrder.updateTabOrder(mContext, userTabOrderStr);
		createTabs(currentTabOrder);
	}

	public void updateCurrentPosition(int position) {
		// Clamps to the last index: with 4 fragments, position 6 becomes 3, and with no fragments
		// it becomes -1. Negative positions are stored as given.
		mCurrentPosition = position >= getTabFragments().size() ? getTabFragments().size() - 1 : position;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	public void resetCurrentPosition() {
		mCurrentPosition = -1;
	}

	public boolean isPositionSameAsCurrent(int position) {
		return mCurrentPosition == position;
	}

	public void onPageSelected(int position) {
		if (isPositionSameAsCurrent(position)) {
			return;
		}

		// When not resumed, only the position is recorded, and onResume calls onSelected for it
		// later.
		if (mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			onPageDeselectedInternal(mCurrentPosition);
			onPageSelectedInternal(position);
		}
		mCurrentPosition = position;
	}

	public boolean onBackPressed() {
		// True only when a tab is current and its fragment's onBackPressed returns false; with no
		// current tab it is false.
		return mCurrentPosition >= 0 && !getTabFragment(mCurrentPosition).onBackPressed();
	}

	/**
	 * A non-negative position must index an existing fragment, because getTabFragment returns null
	 * outside the list.
	 */
	private void onPageDeselectedInternal(int position) {
		if (position >= 0) {
			getTabFragment(position).onDeselected();
		}
	}

	private void onPageSelectedInternal(int position) {
		if (position >= 0) {
			getTabFragment(position).onSelected();
		}
	}

	public int getFragmentPos(HomeFragment fragment) {
		return mFragments.indexOf(fragment);
	}

	/**
	 * Gives the first fragment in tab order that is an instance of key, or null.
	 */
	public <T extends HomeFragment> T findTabFragment(Class<T> key) {
		return mFragments
				.stream()
				.filter(key::isInstance)
				.map(key::cast)
				.findFirst()
				.orElse(null);
	}
}
