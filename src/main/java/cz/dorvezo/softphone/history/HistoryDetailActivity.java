/*
 * Shows the calls of one history group taken from the launching intent and lets the user call the
 * party back or delete the calls. The group is read before super.onCreate runs, so loadDetailInfo
 * and createAdapter find it set if the base class calls them from there. The menu item opens a
 * dialog whose choice decides whether calls with a protected recording are kept, after which
 * delete removes the chosen calls and closes the screen.
 */
package cz.dorvezo.softphone.history;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls of a row of the history (extra "history_group": a bundle holding the {@link HistoryGroup}
 * under the same key): who called, and each call's direction, time and length. A call row calls
 * back; the menu deletes the calls.
 */
public class HistoryDetailActivity extends DetailActivity<HistoryDetailAdapter> {
	/**
	 * The same key names the intent extra holding the bundle and the group inside that bundle.
	 */
	public static final String EXTRA_HISTORY_GROUP = "history_group";

	@Nullable
	private HistoryGroup mHistoryGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Bundle args = getIntent().getBundleExtra(EXTRA_HISTORY_GROUP);
		if (args != null) {
			// Without the app's class loader the bundle may fail to find HistoryGroup when it
			// unparcels it.
			args.setClassLoader(HistoryGroup.class.getClassLoader());
			// HistoryGroup's parcel constructor fetches the calls again from the event history by
			// their ids.
			mHistoryGroup = args.getParcelable(EXTRA_HISTORY_GROUP);
		}
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	protected DetailInfo loadDetailInfo() {
		// No group, or a group whose calls were not found, yields no detail info.
		if (mHistoryGroup == null || mHistoryGroup.isEmpty())
			return null;
		mHistoryGroup.updateGroupInfo();
		final StreamParty party = mHistoryGroup.getStreamParty();
		final String uri = party.getCurrentTransportUri();
		// A null or empty display name is replaced by a readable form of the party's transport
		// URI.
		final String name = TextUtils.isEmpty(party.displayName) ? new ResolvedPeerAddress(uri).getHumanReadable() : party.displayName;
		return new ContactDetailInfo(Contact.create(party.contactId, name, uri));
	}

	@Nullable
	@Override
	protected HistoryDetailAdapter createAdapter() {
		// Every call row runs the same callback: a single-tap call to the contact's first phone
		// number.
		return new HistoryDetailAdapter(this, mHistoryGroup,
				() -> performCallAction(getContact().getFirstPhone(), DialActionSet.dialActionSetForSingleTap()));
	}

	@Override
	protected void initializeMenu() {
		super.initializeMenu();
		final Menu menu = getToolbar().getMenu();
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		ViewUtil.API.applyFontToMenu(menu, false);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() != MENU_DELETE)
			return super.onMenuItemClick(item);
		// Counts the group's calls that have a recording whose recordingProtected attribute is
		// "1".
		final int protectedCount = HistoryUtil.getProtectedRecordingCount(mHistoryGroup);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.delete_calls_title)
				.setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		// With protected calls, the positive button deletes every call and the negative one
		// deletes only the rest; for 3 calls with 1 protected, the negative choice removes 2.
		if (protectedCount > 0) {
			builder.setMessage(getResources().getQuantityString(R.plurals.delete_selected_items_with_recording_protected, protectedCount, protectedCount))
					.setPositiveButton(R.string.delete_anyway_option, (dialog, which) -> delete(false))
					.setNegativeButton(R.string.delete_unprotected_option, (dialog, which) -> delete(true));
		} else {
			builder.setMessage(R.string.edit_mode_delete_selected)
					.setPositiveButton(R.string.delete, (dialog, which) -> delete(false));
		}
		final AlertDialog dialog = builder.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
		return true;
	}

	/**
	 * Deletes the calls of the group and closes the screen.
	 *
	 * @param keepProtected whether calls with a protected recording stay
	 */
	private void delete(boolean keepProtected) {
		// Without keepProtected each call's id is collected; with it, calls with a protected
		// recording are skipped, each checked as a one-call list.
		final List<Long> ids = new ArrayList<>();
		for (CallEvent event : mHistoryGroup) {
			if (!keepProtected || HistoryUtil.getProtectedRecordingCount(List.of(event)) == 0)
				ids.add(event.getEventId());
		}
		// The boxed ids are turned into a long array for the removal, and the screen closes
		// straight after.
		Instance.Events.remove(ids.stream().mapToLong(Long::longValue).toArray());
		finish();
	}
}
