/*
 * A wizard page for full-screen incoming calls, which need the overlay drawing permission. A
 * switch writes the full-screen preference on every change and shows a warning while it is on
 * without the permission. Agreeing with the switch on and the permission missing opens a dialog
 * that can send the user to the overlay settings screen. The result of that trip is recorded and
 * changes the dialog's skip label to continue. Any open dialog is closed when the page is
 * deselected or paused.
 */
package cz.dorvezo.wizard;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

public class FullScreenCallsFragment extends WizardFragment {

    /**
     * Set once the user has returned from the settings screen and never cleared afterwards.
     */
    private boolean mGotActivityResult = false;
    private boolean mFullscreenEnabled = false;

    private SwitchCompat mSwitch;
    private TextView mWarning;
    private ActivityResultLauncher<Intent> mPermissionRequestLauncher;
    private AlertDialog mDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the fragment starts.
        mPermissionRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            mGotActivityResult = true;
            if (isNotGranted()) {
                ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.wizard_fullscreen_calls_permission_rejected));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wizard_fullscreen_calls_fragment, container, false);

        mSwitch = view.findViewById(R.id.fullscreen_switch);
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateFullscreenState());
        mWarning = view.findViewById(R.id.permission_warning);

        // The preference is written once from the switch's initial state, even before the user
        // touches the switch.
        updateFullscreenState();

        return view;
    }

    @Override
    public boolean shouldBeShown() {
        // Example: on API 29 with no accounts and no overlay permission the page is shown; with
        // accounts that all have incoming calls disabled it is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        if (Instance.Registration.getAccountCount() > 0 && !AccountUtil.isIncomingCallsEnabled()) {
            return false;
        }
        return isNotGranted();
    }

    private void updateFullscreenState(){
        mFullscreenEnabled = mSwitch.isChecked();
        if (mFullscreenEnabled && isNotGranted()) {
            mWarning.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the warning's space in the layout, so the screen does not shift when
            // it toggles.
            mWarning.setVisibility(View.INVISIBLE);
        }

        SoftphoneGuiContext.instance().incomingCallFullscreen.set(mFullscreenEnabled);
    }

    private boolean isNotGranted() {
        return ! Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    @Override
    public boolean onAgree() {
        // The user can move on when full-screen is off or the permission is already there;
        // otherwise the dialog is shown and the page stays.
        if (! mFullscreenEnabled || ! isNotGranted()) {
            return true;
        }

        showDialog();
        return false;
    }

    private void requestPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + AndroidUtil.getContext().getPackageName()));
        mPermissionRequestLauncher.launch(intent);
    }

    private void showDialog(){
        // Any earlier dialog is closed first, so repeated agrees do not stack dialogs.
        dismissDialog();

        // After one trip to settings the negative button reads continue instead of skip, but both
        // end the wizard flow the same way.
        final int negativeButtonLabel = mGotActivityResult ? R.string.continue_lbl : R.string.wizard_skip;

        Resources res = AndroidUtil.getResources();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(res.getString(R.string.wizard_fullscreen_calls_permission_request));
        builder.setNegativeButton(negativeButtonLabel, (dialog, i) -> {
            getListener().onFragmentFlowFinished(this);
            dialog.dismiss();
        });
        // This opens the overlay permission screen for this package; the launcher callback then
        // records the return and shows a toast if the permission is still missing.
        builder.setPositiveButton(res.getString(R.string.settings), (dialog, i) -> requestPermission());
        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
    }

    @Override
    public void onDeselected() {
        super.onDeselected();
        dismissDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissDialog();
    }

    private void dismissDialog(){
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public String getHiveID() {
        return "overlay_permission";
    }
}
