/*
 * Wizard step that asks the user to give this app the call-redirection role through RoleManager,
 * on API 29 (Q) and above. shouldBeShown offers it whenever the role exists on the device. onAgree
 * either passes straight through if the role is already held or launches the system role request.
 * The launcher registered in onCreate tells the listener that the flow is finished once the
 * request screen returns, whatever the user answered.
 */
package cz.dorvezo.wizard.fragment;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;

public class CallRedirectionPermissionFragment extends WizardFragment {
    private ActivityResultLauncher<Intent> mManageRoleLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is not inspected, so granting and refusing the role both end the step the
        // same way.
        mManageRoleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> getListener().onFragmentFlowFinished(CallRedirectionPermissionFragment.this));
    }

    public CallRedirectionPermissionFragment() {
        Bundle args = new Bundle();

        args.putInt("title", R.string.call_redirection);
        args.putString("text",
                AndroidUtil.getResources().getString(R.string.form_permissions_microphone_description));
        args.putInt("image", R.drawable.form_call_redirection);

        setArguments(args);
    }

    /**
     * Static helper that is true only on API 29 or above and when the setting for catching new
     * native outgoing calls equals "enabled"; if either condition fails it returns false.
     */
    public static boolean shouldDisplayCallRedirectionFragment() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && // CallRedirection only supported for SDK 29 and above
                GuiContext.instance().catchNewNativeOutgoingCall.get().equals("enabled");
    }

    @Override
    public boolean shouldBeShown() {
        // Visibility depends only on the role being available, not on whether it is already held;
        // the already-held case is handled in onAgree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // CallRedirection only supported for SDK 29 and above
            return shouldDisplayRequestRoleDialog();
        }
        return false;
    }

    @Override
    public boolean onAgree() {
        // If the role is already held there is nothing to request, so true is returned without
        // launching anything.
        if (isRoleAlreadyGranted()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getActivity().getSystemService(RoleManager.class);
            // When the role is unavailable nothing is launched and false is returned, so the
            // flow-finished callback does not fire from this path.
            if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)) {
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
                mManageRoleLauncher.launch(intent);
            }
        }
        return false;
    }

    private boolean isRoleAlreadyGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getActivity().getSystemService(RoleManager.class);
            return roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
        }
        return false;
    }

    private boolean shouldDisplayRequestRoleDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the application context, so this check does not depend on the fragment being
            // attached to an activity.
            RoleManager roleManager = AndroidUtil.getContext().getSystemService(RoleManager.class);
            return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION);
        }
        return false;
    }

    @Override
    public String getHiveID() {
        return "callRedirectionPermission";
    }
}
