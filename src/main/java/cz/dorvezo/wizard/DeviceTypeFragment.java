package cz.dorvezo.wizard;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

/**
 * Tells the user of a device without a mobile network (e.g. a tablet) that all calls go over the internet.
 */
public class DeviceTypeFragment extends WizardFragment {

    public DeviceTypeFragment() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_device_type_title);
        // The text is resolved now with the application name filled in. Title and image travel as
        // resource ids and are resolved by WizardFragment.
        args.putString("text", AndroidUtil.getResources()
                .getString(R.string.wizard_device_type_description, ApplicationUtil.getApplicationName()));
        args.putInt("image", R.drawable.ic_android_black_24dp);
        setArguments(args);
    }

    @Override
    public boolean shouldBeShown() {
        // The page appears only on devices that cannot place cellular calls.
        return !TelecomUtil.deviceHasGSMCallsCapability();
    }

    @Override
    public String getHiveID() {
        // The wizard recognises this page by this id across its recreation.
        return "device_type";
    }
}
