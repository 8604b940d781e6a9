// Stands in for the native SIP engine (libsoftphone): the native halves of QuickDialStorage and
// QuickDialItem. The engine keeps the quick dial items in memory, in their order, for every storage.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.quickdial.QuickDialContract;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Arrays;

public final class EngineQuickDial {
	private static final ArrayList<QuickDialItem> sItems = new ArrayList<>();

	private EngineQuickDial() {
	}

	// ---- the storage

	public static synchronized int getItemCount() {
		return sItems.size();
	}

	public static synchronized QuickDialItem getItem(int index) {
		return sItems.get(index).clone();
	}

	public static synchronized String getItemId(int index) {
		return sItems.get(index).getId();
	}

	public static synchronized int getItemIndex(String itemId) {
		for (int i = 0; i < sItems.size(); i++)
			if (sItems.get(i).getId().equals(itemId))
				return i;
		return -1;
	}

	public static synchronized QuickDialItem deleteItem(String itemId) {
		final int index = getItemIndex(itemId);
		return index == -1 ? null : sItems.remove(index);
	}

	public static synchronized void moveItem(int fromIndex, int toIndex) {
		sItems.add(toIndex, sItems.remove(fromIndex));
	}

	public static synchronized boolean mergeItem(QuickDialItem item) {
		final int index = getItemIndex(item.getId());
		if (index == -1)
			sItems.add(item.clone());
		else
			sItems.set(index, item.clone());
		return true;
	}

	/**
	 * Keeps the items in memory; those who watch the storage learn of the change.
	 */
	public static void save(QuickDialStorage storage) {
		storage.onStorageChanged();
	}

	// ---- an item: the values of its node

	public static void construct(QuickDialItem item, MergeableNodeAttributes attrs) {
		item.mergeValue(QuickDialContract.URI, "", attrs);
		item.mergeValue(QuickDialContract.DISPLAY_NAME, "", attrs);
	}

	public static String getLabel(QuickDialItem item) {
		return item.getString(QuickDialContract.LABEL);
	}

	public static String getDisplayName(QuickDialItem item) {
		return item.getString(QuickDialContract.DISPLAY_NAME);
	}

	public static String getUri(QuickDialItem item) {
		return item.getString(QuickDialContract.URI);
	}

	public static String getFileId(QuickDialItem item) {
		return item.getString(QuickDialContract.PORTRAIT);
	}

	public static String getFileExt(QuickDialItem item) {
		return item.getString(QuickDialContract.PORTRAIT_EXT);
	}

	public static String getAssociatedAccount(QuickDialItem item) {
		return item.getString(QuickDialContract.ASSOCIATED_ACCOUNT);
	}

	/**
	 * @return whether the item's lamp is on: the engine watches its address for the quick dial
	 */
	public static boolean usesAssociatedAccountForBlf(QuickDialItem item) {
		return !item.getUri().isEmpty() && Arrays.asList(BlfHelpers.getAllBlfUris(BlfHelpers.QuickDial)).contains(item.getUri());
	}

	public static boolean usesAssociatedAccountForCalls(QuickDialItem item) {
		final Boolean bool = Types.toBool(item.getString(QuickDialContract.USES_ASSOCIATED_ACCOUNT_FOR_CALLS));
		return bool != null && bool;
	}

	/**
	 * @return the item's {@code priority}; items take the order of the storage unless they say otherwise
	 */
	public static int getItemPriority(QuickDialItem item) {
		final String priority = item.getString("priority");
		return priority.isEmpty() ? 0 : Integer.parseInt(priority.trim());
	}
}
