/*
 * A wizard page that lets the user choose how calls integrate with the system telephony, backed by
 * a themed form and a call integration storage. The form is loaded from the storage whenever the
 * page is selected or resumed while selected, and validated and saved when instance state is
 * saved. The page is shown only when the feature is enabled for the wizard, the device can support
 * it, the vendor check passes, and a managed setup still lacks a permission or phone account. On
 * agree it either switches to managed mode or explains what is missing and offers to skip.
 */
package cz.dorvezo.wizard;

import android.content.ComponentName;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.CallIntegrationStorage;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.LinkedHashSet;
import java.util.Set;

public class CallIntegrationFragment extends WizardFragment {
    private static final String FORM_NAME = "callIntegrationwizard";
    public static final String SAVE_STATE = "save_state";

    protected Form mForm;
    private CallIntegrationStorage mStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mForm = Form.inflate(requireContext(), Theme.getForm(FORM_NAME));

        Set<Item.BindingListener> listeners = new LinkedHashSet<>();

        // Listeners are collected from the whole form first and then bound together, so every item
        // can receive bindings from items anywhere in the form.
        mForm.collectListeners(listeners);
        mForm.bindListeners(listeners);

        Activity activity = (Activity) getActivity();
        View view = mForm.getView(activity);
        View toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        // The content background is applied after a 100 ms delay, once the form's view hierarchy
        // has been built; a missing content view is ignored.
        AndroidUtil.handler.postDelayed(() -> setContentViewBackground(view), 100);

        SoftphoneGuiContext.instance().ensureCallIntegrationInValidState();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state validates and writes the form, and the stored flag records whether that
        // succeeded.
        outState.putBoolean(SAVE_STATE, save());
    }

    public final boolean save() {
        // Nothing is written when validation fails, so storage never receives an invalid form.
        if (!doValidate()) {
            return false;
        }
        doSave();
        return true;
    }

    protected boolean doValidate() {
        return mForm.validate(getStorage());
    }

    protected void doSave() {
        mForm.save(getStorage());
    }

    public PreferencesStorage getStorage() {
        if (mStorage == null) {
            // The storage is only created after the startup lifecycle is required to reach Ready
            // for this component; later calls reuse the same instance.
            Embryo.getStartupHandler()
                    .requireLifecycleUpgrade(StartupLifecycle.State.Ready,
                    new ComponentName(requireContext(), this.getClass()));
            mStorage = new CallIntegrationStorage();
        }
        return mStorage;
    }

    @Override
    public boolean shouldBeShown() {
        // All three conditions must hold; the last one performs the vendor and permission checks
        // below.
        return SoftphoneGuiContext.instance().callIntegrationInWizard.get()
                && TelecomUtil.canSupportCallIntegration()
                && shouldKeepTheFragment();
    }

    /**
     * We don't have anything to do if
     * 1. OEM call integration support check fails
     * 2. The selected Call integration is managed and all required permissions are already granted.
     */
    private boolean shouldKeepTheFragment() {
        // Any non-zero result from the vendor support check hides the page regardless of the
        // chosen mode.
        if (OEMUtil.considerCISupport() != 0) {
            return false;
        } else if (SoftphoneGuiContext.instance().callIntegrationMode.get().equals("managed")) {
            // In managed mode the page is kept only while at least one requirement is still
            // missing.
            return !allPermissionsGranted();
        }
        return true;
    }

    private boolean isOverlayPermissionGranted() {
        return Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    private boolean allPermissionsGranted() {
        // Managed mode needs the phone permission, overlay drawing and a registered system-managed
        // phone account.
        return isPhonePermissionGranted() && isOverlayPermissionGranted() &&
                TelecomUtil.findSystemManagedPhoneAccountHandle(requireContext()).isPresent();
    }

    @Override
    public boolean onAgree() {
        boolean isPhonePermissionGranted = isPhonePermissionGranted();
        boolean isPhoneAccountRegistered = TelecomUtil.findSystemManagedPhoneAccountHandle(requireContext()).isPresent();

        // Overlay permission is not checked here, only the phone permission and the account.
        if (isPhonePermissionGranted && isPhoneAccountRegistered) {
            ((GuiContext) GuiContext.instance()).callIntegrationMode
                    .set("managed");
            return true;
        }

        int messageResource;
        // The branches cover the three failing cases: both missing, only the account missing, and
        // otherwise only the permission missing.
        if (!isPhonePermissionGranted && !isPhoneAccountRegistered) {
            messageResource = R.string.wizard_enable_sys_calling_account_phone_perm_msg;
        } else if (!isPhoneAccountRegistered) {
            messageResource = R.string.wizard_enable_sys_calling_account_msg;
        } else {
            messageResource = R.string.wizard_grant_phone_perm_msg;
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_integration_title)
                .setMessage(messageResource)
                .setNegativeButton(R.string.lbl_manage_subsription, null)
                .setPositiveButton(R.string.wizard_skip, (dialog1, which) -> {
                    // Skipping resets the mode to its default and revalidates telephony components
                    // before ending the wizard flow.
                    SoftphoneGuiContext.instance().callIntegrationMode.reset();
                    SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
                    if (getListener() != null) {
                        getListener().onFragmentFlowFinished(this);
                    }
                })
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
        // Returning false keeps the wizard on this page while the dialog is shown.
        return false;
    }


    private boolean isPhonePermissionGranted() {
        return Permissions.PHONE.isGranted();
    }

    private void setContentViewBackground(View view) {
        View v = view.findViewById(R.id.content);
        if (v != null) {
            v.setBackgroundResource(R.color.menu_background_color);
        }
    }

    public void refresh() {
        mForm.load(getStorage());
    }

    @Override
    public void onSelected() {
        super.onSelected();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page reloads on resume, so pages in the background keep their current
        // form values.
        if (isSelected()) {
            refresh();
        }
    }

    @Override
    public String getHiveID() {
        return "call_integration";
    }
}
