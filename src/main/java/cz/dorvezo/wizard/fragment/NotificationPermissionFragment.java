/*
 * Wizard page that asks for the notification permission and is shown while that permission is not
 * granted.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class NotificationPermissionFragment extends PermissionFragment {

    public NotificationPermissionFragment() {
        // The name goes to PermissionFragment, which hands it to the clarification dialog after a
        // refusal.
        super(Permissions.NOTIFICATION, AndroidUtil.getResources().getString(R.string.form_permissions_notification));
        Bundle args = new Bundle();
        args.putInt("title", R.string.notification_permission);
        args.putString("text", AndroidUtil.getResources().getString(R.string.form_permissions_notification_description));
        args.putInt("image", R.drawable.form_permissions_notification);
        setArguments(args);
    }

    /**
     * The version check comes first, so on older systems isGranted is never consulted.
     */
    @Override
    public boolean shouldBeShown() {
        // apps may post notifications without asking before Android 13
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && super.shouldBeShown();
    }

    @Override
    public String getHiveID() {
        return "notification_permission";
    }
}
