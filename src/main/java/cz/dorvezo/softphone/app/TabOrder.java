/*
 * Holds the tabs to show, in display order, and the tab to open first, and can be written to a
 * Parcel. build takes the user's order string when one is set and the configured default
 * otherwise. It parses the comma-separated keys, drops unknown keys and tabs whose feature is
 * unavailable, then picks the initial tab from the result. updateTabOrder reparses a new order
 * string but keeps the initial tab chosen at build time.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.util.Util;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

public class TabOrder implements Parcelable {

	private static final Log LOG = new Log(TabOrder.class);

	private List<Tab> mTabs;
	private final Tab mInitialTab;

	public static final Parcelable.Creator<TabOrder> CREATOR = new Parcelable.Creator<TabOrder>() {
		@Override
		public TabOrder createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel writes them: the tab list first, then the
			// initial tab.
			return new TabOrder(in.readArrayList(Tab.class.getClassLoader()), in.readParcelable(Tab.class.getClassLoader()));
		}

		@Override
		public TabOrder[] newArray(int size) {
			return new TabOrder[size];
		}
	};

	public TabOrder(List<Tab> tabs, Tab initialTab) {
		mTabs = tabs;
		mInitialTab = initialTab;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mTabs);
		dest.writeParcelable(mInitialTab, flags);
	}

	@NonNull
	public static TabOrder build(Context context) {
		List<Tab> tabs = getTabs(context);
		Tab initialTab = getInitialTabFromKeys(tabs);
		return new TabOrder(tabs, initialTab);
	}

	@NonNull
	private static List<Tab> getTabs(Context context) {
		String userTabsOrder = SoftphoneGuiContext.instance().userTabOrder.get();
		String tabOrder = SoftphoneGuiContext.instance().tabOrder.get();
		String currentTabsInLine = TextUtils.isEmpty(userTabsOrder) ? tabOrder : userTabsOrder;
		return getTabs(context, currentTabsInLine);
	}

	private static List<Tab> getTabs(Context context, String tabOrder) {
		List<Tab> tabs = new LinkedList<>();
		String[] tabKeys = tabOrder.split(",");
		// Keys for which Tab.from returns null are skipped; duplicate keys are kept.
		for (String key : tabKeys) {
			Tab tab = Tab.from(key);
			if (tab != null && shouldShowTab(context, tab)) {
				tabs.add(tab);
			}
		}

		// The list is reordered by each tab's default order but not shortened, so it can still
		// hold more tabs than getMaxTabs.
		if (tabs.size() > getMaxTabs()) {
			//the maximum tab count exceeded, sort tabs by their default order
			tabs.sort(Comparator.comparing(o -> o.defaultOrderPolicy.order));
		}

		return tabs;
	}

	public static int getMaxTabs() {
		// Integer division: a screen width of 1080 and a tab width of 200 allow 5 tabs.
		return AndroidUtil.getScreenWidth() / AndroidUtil.getDimension(R.dimen.tab_width);
	}

	private static boolean shouldShowTab(Context context, Tab tab) {
		// A tab named only in the user's order is dropped unless the configured default order
		// string also contains its tag.
		boolean tabExists = SoftphoneGuiContext.instance().tabOrder.get().contains(tab.tag);
		if (!tabExists) {
			return false;
		}

		return switch (tab) {
			case CONTACTS -> Instance.Contacts.getSources().length > 0;
			case MESSAGES -> MessageUtil.shouldShowSmsTab();
			case CONFERENCING -> ConferencingUtil.isEnabled(context);
			case LINKUP_MESSAGING -> LinkupMessagingUtil.isLinkupMessagingEnabled();
			case BROWSER -> !TextUtils.isEmpty(SoftphoneGuiContext.instance().customTabUrl.get())
					&& !SoftphoneGuiContext.instance().externalBrowserTab.get()
					&& Util.isWebViewAvailable(context);
			default -> true;
		};
	}

	public void updateTabOrder(Context context, String customTabOrder) {
		mTabs = getTabs(context, customTabOrder);
	}

	/**
	 * Uses the configured initial tab when it is among tabs. Otherwise it logs and returns KEYPAD
	 * without checking that KEYPAD is in tabs, so getInitialTabPos can then give -1.
	 */
	public static Tab getInitialTabFromKeys(List<Tab> tabs) {
		String initialTabKey = SoftphoneGuiContext.instance().initialTab.get();
		Tab initialTab = Tab.from(initialTabKey);
		if (initialTab != null && tabs
				.stream()
				.anyMatch(tab -> tab == initialTab)) {
			return initialTab;
		}
		LOG.error("Invalid or disabled initial tab: %s", initialTabKey);
		return Tab.KEYPAD;
	}

	public Tab getInitialTab() {
		return mInitialTab;
	}

	public int getInitialTabPos() {
		return getTabPosition(mInitialTab);
	}

	public Tab tabForPosition(int position) {
		if (position >= 0 && position < mTabs.size()) {
			return mTabs.get(position);
		}
		return null;
	}

	public int getTabPosition(Tab tab) {
		return mTabs.indexOf(tab);
	}

	public Stream<Tab> stream() {
		return mTabs.stream();
	}

	/**
	 * Only each tab's tag is lowercased, so the tag passed in must already be lowercase to match;
	 * null is returned when nothing matches.
	 */
	public Tab findTabByTag(String tag) {
		return stream()
				.filter(tab -> tab.tag.toLowerCase(Locale.ROOT).equals(tag))
				.findAny().orElse(null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TabOrder tabOrder = (TabOrder) o;
		// Tab lists are compared element by element in order; initial tabs are enum constants
		// compared by identity.
		return Objects.equals(mTabs, tabOrder.mTabs) && mInitialTab == tabOrder.mInitialTab;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mTabs, mInitialTab);
	}
}
