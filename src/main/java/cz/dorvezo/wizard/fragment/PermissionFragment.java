/*
 * Base of the wizard pages that each ask for one Permission. shouldBeShown hides the page once the
 * permission is granted. onAgree starts the request either through the permission's own request
 * call or through the AndroidX launcher, as the listener chooses. Both routes end in
 * onPermissionsGrantResult, which finishes the page when the permission is granted and otherwise
 * asks the listener for a clarification dialog. The launcher route needs onCreate to have run.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.HashMap;
import java.util.Map;

/**
 * A wizard page that asks for a permission: it is shown while the permission is not granted.
 * When the user refuses, the wizard explains why the app needs it.
 */
public abstract class PermissionFragment extends WizardFragment {
    private final Permission mPermission;
    private final String mName;
    private ActivityResultLauncher<String[]> mRequestLauncher;

    protected PermissionFragment(Permission permission, String name) {
        mPermission = permission;
        mName = name;
    }

    public Permission getPermission() {
        return mPermission;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsGrantResult);
    }

    @Override
    public boolean shouldBeShown() {
        return !mPermission.isGranted();
    }

    @Override
    public boolean onAgree() {
        // If the permission is already granted, the wizard moves on without asking.
        if (mPermission.isGranted()) {
            return true;
        }
        if (getListener() != null && getListener().shouldAskPermissionFromSdk()) {
            mPermission.request(result -> {
                // Turns the SDK result into the same map the launcher delivers, from each
                // permission string to whether it was granted.
                final Map<String, Boolean> granted = new HashMap<>();
                for (String permission : mPermission.getPermissionStrings()) {
                    granted.put(permission, result.getGrantedPermissions().contains(permission));
                }
                onPermissionsGrantResult(granted);
            });
        } else {
            mRequestLauncher.launch(mPermission.getPermissionStrings());
        }
        // False keeps the wizard on this page; the result callback finishes the page later.
        return false;
    }

    protected void onPermissionsGrantResult(Map<String, Boolean> result) {
        if (getListener() == null) {
            return;
        }
        // Checks the permission itself rather than the map, so a grant made by any route counts.
        if (mPermission.isGranted()) {
            getListener().onFragmentFlowFinished(this);
            return;
        }
        // the system asks no more once the user refused for good: only the app settings can grant it then
        boolean prohibited = true;
        for (String permission : mPermission.getPermissionStrings()) {
            // A missing entry counts as refused. A single refused string whose rationale can still
            // be shown makes prohibited false: two refusals, one of them with a rationale, give
            // false.
            if (!Boolean.TRUE.equals(result.get(permission))
                    && Permission.shouldShowPermissionRationale(permission, (Activity) requireActivity())) {
                prohibited = false;
            }
        }
        getListener().showClarificationDialog(this, mName, prohibited);
    }
}
