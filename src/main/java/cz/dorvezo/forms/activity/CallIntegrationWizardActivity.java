/*
 * Runs the call-integration wizard form as a child activity and reports back a single boolean. On
 * creation it registers the calling account, finds the first WizardWidget in the form tree and
 * fails outright if there is none. Finishing the wizard returns RESULT_OK. Cancelling or pressing
 * back first asks for confirmation in a simple dialog. The nested Contract builds the launching
 * intent with the form name and label, and maps the result code to true or false for the caller.
 */
package cz.dorvezo.forms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.dialog.DialogFactory;
import cz.dorvezo.dialog.DialogResultHandler;
import cz.dorvezo.forms.presenter.CallIntegrationPresenter;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.forms.widget.WizardWidget;
import cz.dorvezo.gui.softphone.R;

import java.util.List;

public class CallIntegrationWizardActivity extends PreferencesActivity {

	private final static Log LOG = new Log(CallIntegrationWizardActivity.class);

	private CallIntegrationPresenter mCallIntegrationPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallIntegrationPresenter = new CallIntegrationPresenter(this);
		mCallIntegrationPresenter.registerCallingAccount();

		final WizardWidget wizard = findWizardWidget(mForm.getChildren());
		// Without the wizard widget there is nothing to complete and no path that sets RESULT_OK,
		// so the activity refuses to continue.
		if (wizard == null) {
			throw new IllegalStateException("Failed to find wizard form");
		}

		wizard.bindListener(new WizardWidget.Listener() {
			@Override
			public void onWizardFinished() {
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onWizardCanceled() {
				DialogResultHandler handleClick = new DialogResultHandler.Builder()
						.onPositive((dialog) -> {
							setResult(Activity.RESULT_CANCELED);
							finish();
						})
						.autoDismiss()
						.build();

				DialogFactory.getSimpleDialog(R.string.call_integration_wizard_cancel, handleClick).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// When the back press is confirmed, the default handling finishes without setting a
		// result, which leaves Android's default RESULT_CANCELED and so maps to false in the
		// Contract.
		DialogResultHandler handleClick = new DialogResultHandler.Builder()
				.onPositive((dialog) -> super.onBackPressed())
				.autoDismiss()
				.build();
		DialogFactory.getSimpleDialog(R.string.call_integration_wizard_cancel, handleClick).show();
	}

	@Nullable
	protected WizardWidget findWizardWidget(List<Widget> list) {
		for (Widget child : list) {
			if (child instanceof WizardWidget) {
				return (WizardWidget) child;
			} else if (child instanceof WidgetList) {
				final WizardWidget wizard = findWizardWidget(((WidgetList) child).getChildren());
				if (wizard != null) {
					return wizard;
				}
			}
		}

		LOG.warning("No widget for Call Integration Wizard found.");
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshWidgets(mForm.getChildren());
	}

	public static class Contract extends ActivityResultContract<Void, Boolean> {

		@Override
		public Intent createIntent(@NonNull Context context, Void input) {
			return new Intent(context, CallIntegrationWizardActivity.class)
					.putExtra("FORM_NAME", "callIntegrationwizard") //-NON-NLS
					.putExtra("LABEL", "@call_integration_title");
		}

		@Override
		public Boolean parseResult(int resultCode, @Nullable Intent intent) {
			// Any code other than RESULT_OK, including cancellation and back presses, yields
			// false; the returned intent is ignored.
			return resultCode == Activity.RESULT_OK;
		}
	}
}
