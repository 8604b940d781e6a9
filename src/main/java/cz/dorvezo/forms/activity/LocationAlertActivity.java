/*
 * Shows location-fetch status dialogs, driven by the action string of each intent it receives.
 * onCreate passes its launch intent to onNewIntent, so the first intent and any later ones go
 * through the same switch. Fetching and not-found replace the current dialog, dismiss finishes the
 * activity, and unknown or missing actions do nothing. Only one dialog is tracked at a time, and
 * finish always dismisses it first.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.wizard.LocationPolicy;

/**
 * Dialog responsible for showing location information and more importantly the ability to display a disable location services.
 *
 */
public class LocationAlertActivity extends cz.dorvezo.app.Activity {

	private static final Log LOG = new Log(LocationAlertActivity.class);
	/** showing fetching state of the dialog */
	public static final String SHOW_FETCHING = "fetching";
	/** showing not found/cannot get your location dialog. */
	public static final String SHOW_NOT_FOUND = "not_found";
	/** Simply dismissing the currently displayed dialog and stopping the activity.  */
	public static final String DISMISS_DIALOG = "dismiss";

	/**
	 * The dialog currently on screen, or null when none is shown.
	 */
	private AlertDialog mDialog = null;

	// Dismisses the currently presented dialog. Used since we need to either update the stage of the dialog
	// or to simply finish the activity.
	private void dismissCurrDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
			case SHOW_FETCHING:
				dismissCurrDialog();
				showFetchingAlertDialog();
				break;
			case SHOW_NOT_FOUND:
				dismissCurrDialog();
				showNotFoundAlertDialog();
				break;
			case DISMISS_DIALOG:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void finish() {
		dismissCurrDialog();
		super.finish();
	}
	
	/**
	 * The message comes from the first failing check. If fine location is not declared in the
	 * manifest, only Dismiss is offered. If it is declared but not granted, a Grant button
	 * appears. If location services are off, an Enable button opens location settings. If every
	 * check passes, the generic message is shown with only Dismiss. iconId holds the string
	 * resource used as the positive button's label.
	 */
	private void showNotFoundAlertDialog() {
		String message = AndroidUtil.getResources().getString(R.string.cannot_determine_location);
		Runnable onConfirm = null;
		int iconId = -1;
		if (!Permission.getManifestPermissions().contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
			message = getString(R.string.location_permission_unavailable);
		} else if (!AndroidUtil.checkPermission(Permissions.LOCATION)) {
			message = LocationPolicy.getLocationPermissionDescription();
			iconId = R.string.grant;
			// When this returns false, which also covers a permission never asked for, the user is
			// sent to the app's settings page instead of an in-app request.
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				onConfirm = () -> {
					Permissions.LOCATION.request(null);
					finish();
				};
			} else {
				onConfirm = () -> {
					final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
					finish();
				};
			}
		} else if (!AndroidUtil.isLocationEnabled()) {
			message = AndroidUtil.getResources().getString(R.string.please_enable_location);
			onConfirm = () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			iconId = R.string.enable;
		}

		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.alert_location_fetching_failed_title);
		b.setMessage(message);
		b.setNegativeButton(R.string.dismiss, (dialog, which) -> finish());
		// The positive button is added only when there is an action for it, and finish follows the
		// action so the activity closes on every path.
		if (onConfirm != null) {
			final Runnable onConfirmRunnable = onConfirm;
			b.setPositiveButton(iconId, (dialog, which) -> {
				onConfirmRunnable.run();
				finish();
			});
		}
		mDialog = b.create();
		mDialog.show();
	}

	private void showFetchingAlertDialog() {
		final AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.please_wait);
		
		// Pressing OK on the waiting dialog just closes the activity.
		ab.setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
		
		// Inflated with a null root because the AlertDialog supplies the container for the custom
		// view.
		final View progressLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.progress_wheel_dialog, null);
		final TextView t = progressLayout.findViewById(R.id.text);
		t.setText(R.string.alert_location_fetching);
	
		ab.setView(progressLayout);
		
		mDialog = ab.create();
		mDialog.show();
	}

}
