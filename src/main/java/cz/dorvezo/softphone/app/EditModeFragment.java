package cz.dorvezo.softphone.app;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.softphone.R;

/**
 * A tab whose list has an edit mode, in which the user selects items to delete. The back key leaves
 * the edit mode.
 */
public abstract class EditModeFragment extends HomeFragment {

	/**
	 * The list's adapter: whether it shows the items for selection.
	 */
	public interface EditModeAdapter {
		boolean isEditMode();

		void setEditMode(boolean editMode);
	}

	protected abstract EditModeAdapter getEditModeAdapter();

	/**
	 * Deletes the items selected in the edit mode.
	 */
	protected abstract void deleteSelectedItems();

	/**
	 * A tab with no adapter yet (null) is never in edit mode.
	 */
	public boolean isInEditMode() {
		final EditModeAdapter adapter = getEditModeAdapter();
		return adapter != null && adapter.isEditMode();
	}

	public void exitEditMode() {
		final EditModeAdapter adapter = getEditModeAdapter();
		if (adapter != null)
			adapter.setEditMode(false);
	}

	/**
	 * @return the dialog that asks whether to delete the selected items, and then does
	 */
	protected AlertDialog.Builder createDeleteDialog() {
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.delete)
				.setMessage(R.string.edit_mode_delete_selected)
				.setPositiveButton(R.string.delete, (dialog, which) -> {
					// The items are deleted before leaving edit mode, so the selection is read
					// while it still exists.
					deleteSelectedItems();
					exitEditMode();
					dialog.dismiss();
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
	}

	@Override
	public boolean onBackPressed() {
		// The back key first leaves edit mode and is consumed there. Only outside edit mode does
		// the tab's own handling apply.
		if (isInEditMode()) {
			exitEditMode();
			return true;
		}
		return super.onBackPressed();
	}
}
