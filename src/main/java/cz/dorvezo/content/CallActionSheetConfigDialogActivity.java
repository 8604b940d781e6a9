package cz.dorvezo.content;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.util.ViewUtil;

/**
 * Presents the current action sheet as a list of dial actions; the chosen one dials the call.
 * The sheet is taken from {@link CallActionSheetService} once presented.
 */
public class CallActionSheetConfigDialogActivity extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final CallActionSheetService service = getService(CallActionSheetService.class);
		final CallActionSheetConfig config = service.getCurrentActionSheetConfig();
		// Cleared at once so the same sheet is never shown twice, e.g. when the activity is
		// recreated it finds null and finishes.
		service.setCurrentActionSheetConfig(null);
		// With nothing to choose from, the activity closes without showing a dialog.
		if (config == null || config.actions == null || config.actions.length == 0) {
			finish();
			return;
		}

		final String[] labels = new String[config.actions.length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = getLabel(config.actions[i]);

		// A choice and a cancel both dismiss and so finish the activity. Only a choice calls
		// select.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(labels, (d, which) -> config.select(config.actions[which]))
				.setOnDismissListener(d -> finish())
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	/**
	 * @return the text shown for the action: the name of a built-in dial action, the title of a custom one
	 */
	protected String getLabel(DialAction action) {
		if (DialAction.VOICE_CALL.equals(action))
			return getString(R.string.dial_action_voice_call);
		if (DialAction.VIDEO_CALL.equals(action))
			return getString(R.string.dial_action_video_call);
		if (DialAction.GSM_CALL.equals(action))
			return getString(R.string.dial_action_gsm_call);
		// Custom actions are matched against the stored items by id. An unmatched action shows its
		// toString.
		for (int i = 0; i < Instance.Storage.DialAction.getActionCount(); i++) {
			final DialActionItem item = Instance.Storage.DialAction.getActionItem(i);
			if (item.getId().equals(action.id))
				return item.getDisplayName();
		}
		return action.toString();
	}
}
