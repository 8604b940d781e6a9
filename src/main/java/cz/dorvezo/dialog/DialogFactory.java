package cz.dorvezo.dialog;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.util.ViewUtil;

/**
 * Builds the app's common dialogs over the activity in front.
 */
public final class DialogFactory {
	private DialogFactory() { }

	/**
	 * @return a dialog asking the question {@code message} with OK and Cancel
	 */
	public static Dialog getSimpleDialog(int message, DialogResultHandler handler) {
		final Activity activity = Activity.getLast();
		// The dialog needs an activity as its context. With none in front, this throws instead of
		// returning a dialog.
		if (activity == null)
			throw new IllegalStateException("No activity to show the dialog over");
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (d, which) -> handler.onPositive(d))
				.setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
				.create();
		ViewUtil.setDialogShowListener(dialog);
		return dialog;
	}
}
