/*
 * Wizard step that asks the user to exempt the app from battery optimizations. It appears only
 * when BatteryOptimizationUtil allows the dialog, no confirmed settings result has been recorded,
 * and optimizations are still on. onAgree launches the intent from BatteryOptimizationUtil. For
 * the direct request action it first shows a progress dialog while the system screen opens;
 * otherwise it shows a toast that guides the user through the settings by hand. When the screen
 * returns with optimizations still on, a non-cancelable dialog asks for confirmation. Confirming
 * resets the counter, records the result and finishes the flow, while going back leaves the step
 * in place.
 */
package cz.dorvezo.wizard.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

public class IgnoreBatteryOptimizationFragment extends WizardFragment {

    private ProgressDialog mDialog;
    private ActivityResultLauncher<Intent> mRequestLauncher;
    /**
     * Set only when the user confirms the reconfirm dialog, after which shouldBeShown hides the
     * step.
     */
    private boolean mGotIntentResult = false;

    public IgnoreBatteryOptimizationFragment() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_battery_optimization_title);
        args.putString("text", AndroidUtil.getResources()
                .getString(R.string.wizard_ignore_battery_optimizations, ApplicationUtil.getApplicationName()));
        args.putInt("image", R.drawable.form_battery_optimization);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onBatteryOptimizationResult();
                });
    }

    @Override
    public boolean shouldBeShown() {
        if (!BatteryOptimizationUtil.shouldShowBatteryOptimizationsDialog()) {
            return false;
        }
        if (mGotIntentResult) {
            return false;
        }
        return BatteryOptimizationUtil.isBatteryOptimizationsEnabled();
    }

    /**
     * Runs when the system screen returns. If optimizations are now off nothing is shown here;
     * only the still-enabled case asks for confirmation.
     */
    private void onBatteryOptimizationResult() {
        if (BatteryOptimizationUtil.isBatteryOptimizationsEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.wizard_ignore_battery_optimizations_reconfirm)
                    .setNegativeButton(R.string.wizard_go_back, null)
                    .setPositiveButton(R.string.wizard_i_understand, (dialogInterface, i) -> {
                        // The counter is reset and the flag set before the listener is told, so
                        // any visibility check made while the listener runs already sees the step
                        // as done.
                        BatteryOptimizationUtil.initCounter();
                        mGotIntentResult = true;
                        if (getListener() != null) {
                            getListener().onFragmentFlowFinished(this);
                        }
                    })
                    .setCancelable(false)
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        }
    }

    @Override
    public boolean onAgree() {
        Intent ignoreIntent = getIntent();
        // When there is no intent, or no activity can handle it, true is returned so the wizard
        // moves on without this guidance.
        if (ignoreIntent == null || ignoreIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            return true; // don't guide user to check battery optimization if not possible
        }

        if (ignoreIntent.getAction().equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            // Any earlier progress dialog is closed before mDialog is replaced, so no dialog is
            // left without a reference.
            dismissDialog();
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_next_screen)));
            mDialog.setMessage(Util.getFontSpannableString(getString(R.string.please_wait)));
            mDialog.show();
        } else { // guide to manual battery settings
            String applname = ApplicationUtil.getApplicationName();
            ToastUtil.longToast(
                    AndroidUtil.getResources().getString(R.string.wizard_battery_optimization_guide, applname));
        }
        // Both branches end by launching the same intent, and the answer comes back through
        // mRequestLauncher.
        mRequestLauncher.launch(ignoreIntent);
        return false;
    }

    private Intent getIntent() {
        return BatteryOptimizationUtil.getIgnoreIntent();
    }

    @Override
    public void onDeselected() {
        super.onDeselected();
        dismissDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing happens when the launched settings screen covers this one, so the progress
        // dialog closes as that screen appears.
        dismissDialog();
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public String getHiveID() {
        return "battery_optimization";
    }
}
