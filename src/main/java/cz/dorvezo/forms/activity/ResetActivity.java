/*
 * Runs an app reset from the intent built by getResetFlowIntent, which carries whether to confirm
 * and an optional cloud account. With confirm set, a dialog appears: its reset button runs reset,
 * while cancel or dismissal only finishes. Without confirm, reset runs at once. reset asks
 * ResetService for a reset and a restart, passing a launcher intent for cloud account provisioning
 * when an account was given.
 */
package cz.dorvezo.forms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.deeplink.Routes;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.gui.R;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.util.ViewUtil;

/**
 * Resets the app: it forgets its provisioning and data and starts again; with a cloud account,
 * it then logs in with it.
 */
public class ResetActivity extends Activity
{
	private static final String EXTRA_CONFIRM = "confirm";
	private static final String EXTRA_CLOUD_ACCOUNT = "cloud_account";

	/**
	 * How to reset: whether to ask the user first, and the account to log in with afterwards.
	 */
	public static class Contract
	{
		public final boolean confirm;
		@Nullable
		public final CloudAccount cloudAccount;

		public Contract(boolean confirm, @Nullable CloudAccount cloudAccount)
		{
			this.confirm = confirm;
			this.cloudAccount = cloudAccount;
		}
	}

	public static Intent getResetFlowIntent(Context context)
	{
		// The default asks the user first and gives no account to log in with afterwards.
		return getResetFlowIntent(context, new Contract(true, null));
	}

	public static Intent getResetFlowIntent(Context context, Contract contract)
	{
		// FLAG_ACTIVITY_NEW_TASK lets a caller start this screen from a Context that is not an
		// activity.
		return new Intent(context, ResetActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_CONFIRM, contract.confirm)
				.putExtra(EXTRA_CLOUD_ACCOUNT, contract.cloudAccount);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing extra counts as true, so an intent without it still asks the user.
		if (!getIntent().getBooleanExtra(EXTRA_CONFIRM, true))
		{
			reset();
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.reset_app_title)
				.setMessage(R.string.reset_app_message)
				.setPositiveButton(R.string.reset, (d, which) -> reset())
				.setNegativeButton(android.R.string.cancel, (d, which) -> finish())
				.setOnCancelListener(d -> finish())
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	private void reset()
	{
		CloudAccount account = getIntent().getParcelableExtra(EXTRA_CLOUD_ACCOUNT);
		// With no account the restart gets a null launcher; otherwise the intent targets the
		// ROUTE_CLOUDPHONE_PROV alias and carries the account under the same key as its action.
		Intent launcher = account == null ? null : new Intent(Routes.ROUTER_ACTION_CLOUD_ACCOUNT)
				.setClassName(this, Routes.ALIAS_ROUTE_CLOUDPHONE_PROV)
				.putExtra(Routes.ROUTER_ACTION_CLOUD_ACCOUNT, account);
		ResetService resetService = getService(ResetService.class);
		// The reset is requested first; terminate then gets a Restart holding the launcher, and
		// the activity finishes right after.
		resetService.requestReset();
		resetService.terminate(new ResetService.TerminationIntent.Restart(launcher));
		finish();
	}
}
