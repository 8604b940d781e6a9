/*
 * Wizard step that asks for the microphone permission. Whether it appears and how the request runs
 * come entirely from PermissionFragment, since this class does not override shouldBeShown. The
 * constructor only sets the title, description and image arguments.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class MicrophonePermissionFragment extends PermissionFragment {

    public MicrophonePermissionFragment() {
        super(Permissions.MICROPHONE, AndroidUtil.getResources().getString(R.string.form_permissions_microphone));
        Bundle args = new Bundle();
        args.putInt("title", R.string.microphone_permission);
        args.putString("text",
                AndroidUtil.getResources().getString(R.string.form_permissions_microphone_description));
        args.putInt("image", R.drawable.form_permissions_microphone);

        setArguments(args);
    }

    @Override
    public String getHiveID() {
        return "microphone_permission";
    }
}
