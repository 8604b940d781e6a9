/*
 * Wizard step that asks for the Bluetooth permission, and only on API 31 (S) and above. On those
 * versions the inherited permission check decides whether it appears. The constructor puts the
 * title, description and image into the fragment arguments.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Permissions;

public class BluetoothPermissionFragment extends PermissionFragment {

    public BluetoothPermissionFragment() {
        super(Permissions.BLUETOOTH, AndroidUtil.getResources().getString(R.string.wizard_bluetooth_title));
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_bluetooth_title);
        args.putString("text",
                AndroidUtil.getResources().getString(R.string.form_permissions_bluetooth_description));
        args.putInt("image", R.drawable.form_permissions_bluetooth);
        setArguments(args);
    }

    @Override
    public boolean shouldBeShown() {
        // On API 30 or lower this returns false before the parent check is consulted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        return super.shouldBeShown();
    }

    @Override
    public String getHiveID() {
        return "bluetooth_permission";
    }
}
