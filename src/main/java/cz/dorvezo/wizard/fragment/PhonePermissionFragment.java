/*
 * Wizard page that asks for the phone permission; with no shouldBeShown override, it is shown
 * whenever that permission is not granted.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class PhonePermissionFragment extends PermissionFragment {

    public PhonePermissionFragment() {
        // This name is what the clarification dialog shows after a refusal.
        super(Permissions.PHONE, AndroidUtil.getResources().getString(R.string.form_permissions_phone));
        Bundle args = new Bundle();
        args.putInt("title", R.string.phone_permission);
        args.putString("text", AndroidUtil.getResources().getString(R.string.form_permissions_phone_description));
        args.putInt("image", R.drawable.form_permissions_phone);
        setArguments(args);
    }

    @Override
    public String getHiveID() {
        return "phone_permission";
    }
}
