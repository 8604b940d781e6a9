/*
 * Hosts the home tabs in a ViewPager2. The pages are the fragments of TabFragmentHandler, in the
 * order TabOrder gives, and each TabLayout label comes from its tab. Every intent is routed by its
 * action, or by its data, to a tab selection, a dial, a share or a URL command. Page changes are
 * reported to both the handler and the action-bar adapter. After recreation, the fragments the
 * FragmentManager restored replace the handler's fresh ones. The back key goes first to the search
 * view, then to the current tab, then to the system.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.deeplink.Routes;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.util.FileChooser;
import cz.dorvezo.util.FileChooserOwner;

import java.util.Collections;

/**
 * The home screen: the tabs of the provisioned tab order, opened at the initial tab. Opened with a
 * number (a dial link) it calls it or shows it on the keypad; from a missed call notification it
 * shows the history, from a message notification the messages, with a URL command the tab it names; content shared
 * to the app (the media alias) goes to the conversations the user picks in the messages tab.
 */
public class HomeActivity extends IntentDispatchingActivity
		implements ContactPickerOwner, FileChooserOwner, HomeActionBarAdapter.HomeActionBarActivity {

	private static final Log LOG = new Log(HomeActivity.class);

	/**
	 * dispatchIntent compares intent actions against these two to open the history tab or the
	 * messages tab.
	 */
	static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
	static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

	/**
	 * Both helpers are built while fields are initialised, before onCreate runs, from this
	 * activity and its fragment manager.
	 */
	private final FileChooser mFileChooser = new FileChooser(this, getSupportFragmentManager());
	private final ContactPicker mContactPicker = new ContactPicker(this);
	private TabOrder mTabOrder;
	private TabFragmentHandler mTabFragmentHandler;
	private HomeActionBarAdapter mHomeActionBarAdapter;
	private ViewPager2 mPager;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mHomeActionBarAdapter = new HomeActionBarAdapter(this, toolbar);

		// The tabs are created before the pager adapter is set, because the adapter reads its
		// count and its fragments from the handler.
		mTabOrder = TabOrder.build(this);
		mTabFragmentHandler = new TabFragmentHandler(this, this);
		mTabFragmentHandler.createTabs(mTabOrder);
		// This happens only on recreation, when the FragmentManager has already restored the
		// previous tab fragments; the handler is made to hold those instances instead of its new
		// ones.
		if (savedInstanceState != null)
			takeRestoredTabs();

		mPager = findViewById(R.id.home_pager);
		mPager.setAdapter(new TabsAdapter());
		final TabLayout tabs = findViewById(R.id.home_tabs);
		new TabLayoutMediator(tabs, mPager, (tab, position) -> tab.setText(getTabLabel(mTabOrder.tabForPosition(position)))).attach();

		// A negative initial position falls back to the first page, so -1 becomes 0.
		final int initial = Math.max(mTabOrder.getInitialTabPos(), 0);
		mTabFragmentHandler.updateCurrentPosition(initial);
		mPager.setCurrentItem(initial, false);
		mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				mTabFragmentHandler.onPageSelected(position);
				onTabSelected(position);
			}
		});
		// The page callback was registered after setCurrentItem, so the initial tab is reported
		// here by hand.
		onTabSelected(initial);
		// The false argument limits the callbacks to this activity's own fragments, leaving out
		// their child fragments.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
				// the pager attaches a page after it is selected: the shown tab is told again once it is there
				if (f == mTabFragmentHandler.getTabFragment(mPager.getCurrentItem()) && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
					((HomeFragment) f).onSelected();
			}
		}, false);
	}

	/**
	 * Puts the tab fragments the system restored in place of the new ones.
	 */
	private void takeRestoredTabs() {
		// FragmentStateAdapter tags each fragment with "f" plus its item id, and getItemId returns
		// the tab's ordinal. A tag of f2 therefore maps back to Tab.values()[2]; other fragments
		// and tags are skipped.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			final String key = fragment.getTag();
			if (!(fragment instanceof HomeFragment) || key == null || !key.matches("f\\d+"))
				continue;
			final Tab tab = tabOfItemId(Long.parseLong(key.substring(1)));
			// Ids that name no tab, and tabs that are no longer in the current order, are skipped,
			// so the handler keeps its fresh fragment for them.
			final int position = tab == null ? -1 : mTabOrder.getTabPosition(tab);
			if (position < 0)
				continue;
			((HomeFragment) fragment).setFragmentTag(tab.tag);
			// The fresh fragment is remembered so it can be removed once the restored one has
			// taken its position.
			final HomeFragment created = mTabFragmentHandler.getTabFragment(position);
			mTabFragmentHandler.addTabFragment(position, (HomeFragment) fragment);
			if (mTabFragmentHandler.getTabFragment(position) == fragment) // the handler takes only some kinds of tabs
				mTabFragmentHandler.removeTabFragment(created);
		}
	}

	/**
	 * Points the action bar at the tab's fragment, if there is one, and always rebuilds the
	 * options menu.
	 */
	private void onTabSelected(int position) {
		final HomeFragment fragment = mTabFragmentHandler.getTabFragment(position);
		if (fragment != null)
			mHomeActionBarAdapter.onFragmentSelected(fragment);
		invalidateOptionsMenu();
	}

	@Override
	protected void dispatchIntent(@NonNull Intent intent) {
		final String action = intent.getAction();
		// The branches are tried in order. A phone route or a known action wins over intent data,
		// any other intent that carries data is treated as a URL command, and ACTION_MAIN is
		// reached only when there is no data.
		if (Routes.ROUTER_ACTION_PHONE.equals(action)) {
			onPhoneNumber(intent.getParcelableArrayExtra(Routes.ROUTER_ACTION_PHONE));
		} else if (ACTION_MISSED_CALL.equals(action)) {
			selectTab(Tab.HISTORY);
		} else if (ACTION_MESSAGE.equals(action)) {
			selectTab(Tab.MESSAGES);
		} else if (Intent.ACTION_SEND.equals(action)) {
			selectTab(Tab.MESSAGES);
			// The tab is selected first. If the handler has no messages fragment, the shared
			// content is dropped.
			final MessagesFragment messages = mTabFragmentHandler.findTabFragment(MessagesFragment.class);
			if (messages != null)
				messages.share(intent);
		} else if (intent.getData() != null) {
			onUrlCommand(getService(UrlCommandService.class).parseURLCommand(intent.getData()));
		} else if (Intent.ACTION_MAIN.equals(action)) {
			selectTab(mTabOrder.getInitialTab());
		}
	}

	/**
	 * A dial link: calls the number with the link's dial action, or, without one, shows it on the keypad.
	 */
	private void onPhoneNumber(@Nullable Parcelable[] route) {
		// The route carries the number at index 0 and its dial action at index 1. A shorter route,
		// or one whose first element is not a TelecomNumber, is only logged.
		if (route == null || route.length < 2 || !(route[0] instanceof TelecomNumber)) {
			LOG.warning("No number to dial");
			return;
		}
		final String number = route[0].toString();
		final DialAction action = (DialAction) route[1];
		// An empty or OFF dial action means no call is placed; the number is put on the keypad
		// instead.
		if (!DialAction.isEmpty(action) && !DialAction.OFF.equals(action)) {
			Utils.performCallAction(number, DialActionSet.dialActionSetForDialAction(action), "dial_link", null);
			return;
		}
		selectTab(Tab.KEYPAD);
		final KeypadFragment keypad = mTabFragmentHandler.findTabFragment(KeypadFragment.class);
		if (keypad != null)
			keypad.setNumber(number);
	}

	/**
	 * A URL command of a tab ({@code app://<tab>/...}): shows the tab and hands it the command.
	 */
	private void onUrlCommand(@Nullable UrlCommandService.URLCommand command) {
		// The command's action is looked up among the tab tags. A null command, or one matching no
		// tab, is ignored.
		final Tab tab = command == null ? null : mTabOrder.findTabByTag(command.getAction());
		if (tab == null)
			return;
		selectTab(tab);
		mTabFragmentHandler.getFragment(tab).onUrlCommand(command);
	}

	/**
	 * A tab missing from the current order is ignored. The switch is not animated.
	 */
	private void selectTab(Tab tab) {
		final int position = mTabOrder.getTabPosition(tab);
		if (position >= 0)
			mPager.setCurrentItem(position, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			// Settings opens through the same URL command service as links, using the action
			// "settings" with no path and no parameters. The service's result becomes the menu's
			// handled flag.
			return getService(UrlCommandService.class).tryHandleCommand(this,
					new UrlCommandService.URLCommand("settings", Collections.emptyList(), Collections.emptyMap(), null));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// An open search view takes the back key first and is only closed.
		if (mHomeActionBarAdapter.isSearchViewShowing()) {
			mHomeActionBarAdapter.showSearchView(false);
			return;
		}
		// the handler says true when the tab did not take the key
		if (mTabFragmentHandler.getCurrentPosition() < 0 || mTabFragmentHandler.onBackPressed())
			super.onBackPressed();
	}

	@Override
	public ContactPicker getContactPicker() {
		return mContactPicker;
	}

	@Override
	public FileChooser getFileChooser() {
		return mFileChooser;
	}

	@Override
	public HomeActionBarAdapter getHomeActionBarAdapter() {
		return mHomeActionBarAdapter;
	}

	@Nullable
	private static Tab tabOfItemId(long itemId) {
		// Reverses getItemId. An id counts only as an index into Tab.values(), so -1, or any id at
		// or beyond the number of tabs, gives null.
		return itemId >= 0 && itemId < Tab.values().length ? Tab.values()[(int) itemId] : null;
	}

	private int getTabLabel(Tab tab) {
		// Any tab not named here, KEYPAD included, gets the keypad label.
		switch (tab) {
			case QUICK_DIAL:
				return R.string.tab_quick_dial;
			case HISTORY:
				return R.string.tab_history;
			case CONTACTS:
				return R.string.tab_contacts;
			case MESSAGES:
				return R.string.tab_messages;
			case CONFERENCING:
				return R.string.tab_conferencing;
			case LINKUP_MESSAGING:
				return R.string.tab_linkup_messaging;
			case BROWSER:
				return R.string.tab_browser;
			default:
				return R.string.tab_keypad;
		}
	}

	/**
	 * The pages: the handler's tab fragments, each known by its tab.
	 */
	private final class TabsAdapter extends FragmentStateAdapter {
		TabsAdapter() {
			super(HomeActivity.this);
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			// The handler has already created every fragment, so the pager only fetches them by
			// position.
			return mTabFragmentHandler.getTabFragment(position);
		}

		@Override
		public int getItemCount() {
			return mTabFragmentHandler.getTabFragmentsCount();
		}

		@Override
		public long getItemId(int position) {
			// Ids are tab ordinals rather than positions. A page keeps its id, and with it its
			// saved state, when the tab order moves it.
			return mTabOrder.tabForPosition(position).ordinal();
		}

		@Override
		public boolean containsItem(long itemId) {
			// Tells the pager whether a saved id still names a tab in the current order; ids that
			// fail are dropped by the pager along with their state.
			final Tab tab = tabOfItemId(itemId);
			return tab != null && mTabOrder.getTabPosition(tab) >= 0;
		}
	}
}
