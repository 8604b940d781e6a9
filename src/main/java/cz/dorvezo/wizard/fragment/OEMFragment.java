/*
 * Wizard step for devices from a vendor with platform modifications, currently only "xiaomi", that
 * sends the user to this app's system settings page. The constructor keeps the device vendor in
 * mOem only if it is in mTargetOems, and shouldBeShown also requires OEMUtil to report vendor and
 * device modifications. Agreeing opens a dialog with a vendor-specific title, an HTML message and
 * a settings button, which launches the app details screen. If the step is still selected when
 * that screen returns, the dialog reappears with its negative button changed from the skip label
 * to the continue label; that button ends the flow through the listener.
 */
package cz.dorvezo.wizard.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.ViewUtil;

public class OEMFragment extends WizardFragment {
    private static final Log LOG = new Log(OEMFragment.class);
    private String mOem;
    private AlertDialog mDialog;
    /**
     * Matched with exact equals, so the vendor string must be identical; "Xiaomi", for example,
     * would not match.
     */
    private String[] mTargetOems = {"xiaomi"};
    private ActivityResultLauncher<Intent> mSettingsLauncher;
    private boolean mGotActivityResult;

    public OEMFragment() {
        String oem = OEMUtil.getDeviceOEM();
        // A null or unlisted vendor leaves mOem null, which hides the step and makes each dialog
        // helper return null.
        if (oem != null) {
            for (String oemValue : mTargetOems) {
                if (oemValue.equals(oem)) {
                    mOem = oem;
                    break;
                }
            }
        }
        mGotActivityResult = false;
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_oem_title);
        args.putString("text", AndroidUtil.getResources().getString(R.string.wizard_oem_desc));
        args.putInt("image", R.drawable.ic_android_black_24dp);

        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                activityResult -> {
                    // A result that arrives after the user has moved to another step is ignored,
                    // so no dialog appears over an unrelated page.
                    if (!isSelected()) {
                        return;
                    }
                    mGotActivityResult = true;
                    showDialog();
                });
    }

    @Override
    public boolean shouldBeShown() {
        return mOem != null && OEMUtil.hasPlatformModOEM(mOem) && OEMUtil.isDeviceWithModifications();
    }

    @Override
    public boolean onAgree() {
        showDialog();
        return false;
    }

    private void showDialog() {
        dismissDialog();
        // After a return from settings the negative button reads continue instead of skip; both
        // labels finish the flow the same way.
        int resId = mGotActivityResult ? R.string.continue_lbl : R.string.wizard_skip;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getOEMDialogTitle());
        builder.setMessage(getOEMDialogMessage());
        builder.setNegativeButton(resId, (dialog, which) -> {
            getListener().onFragmentFlowFinished(OEMFragment.this);
            dialog.dismiss();
        });
        builder.setPositiveButton(getOEMDialogPositiveButtonText(), (dialog, which) -> {
            onOEMDialogPositiveButtonClicked();
        });
        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
        // Links can only be made clickable after show(), because the AlertDialog creates its
        // message view when it is first shown.
        final TextView message = mDialog.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroy() {
        dismissDialog();

        super.onDestroy();
    }

    @Override
    public void onDeselected() {
        super.onDeselected();
        dismissDialog();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.hide();
        }
        // mDialog is cleared in every case, so a second call does nothing.
        mDialog = null;
    }

    private String getOEMDialogTitle() {
        if (mOem == null) {
            return null;
        }
        // A vendor without a case here gets null, which shows as no title, no message or no
        // positive button.
        switch (mOem) {
            case "xiaomi":
                return AndroidUtil.getResources().getString(R.string.oem_dialog_title_xiaomi);
            default:
                return null;
        }
    }

    private CharSequence getOEMDialogMessage() {
        if (mOem == null) {
            return null;
        }
        switch (mOem) {
            case "xiaomi":
                return Html.fromHtml(AndroidUtil.getResources()
                        .getString(R.string.oem_dialog_message_xiaomi, ApplicationUtil.getApplicationName()));
            default:
                return null;
        }
    }

    private String getOEMDialogPositiveButtonText() {
        if (mOem == null) {
            return null;
        }
        switch (mOem) {
            case "xiaomi":
                return AndroidUtil.getResources().getString(R.string.settings);
            default:
                return null;
        }
    }

    private void onOEMDialogPositiveButtonClicked() {
        if (mOem == null) {
            return;
        }
        switch (mOem) {
            case "xiaomi":
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI opens the details page for this app rather than a general
                // settings list.
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                mSettingsLauncher.launch(intent);

        }
    }

    @Override
    public String getHiveID() {
        return "oem_fragment";
    }
}
