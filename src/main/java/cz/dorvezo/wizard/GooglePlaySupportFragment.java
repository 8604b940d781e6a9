/*
 * Wizard page that warns about calls by push, with its title, its text naming the app and its
 * image passed as arguments for WizardFragment's view.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

/**
 * Tells the user that calls can't come by push on a device without Google Play's push.
 */
public class GooglePlaySupportFragment extends WizardFragment {

    public GooglePlaySupportFragment() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_google_play_support_title);
        args.putString("text", AndroidUtil.getResources()
                .getString(R.string.wizard_google_play_support_description, ApplicationUtil.getApplicationName()));
        args.putInt("image", R.drawable.ic_android_black_24dp);
        setArguments(args);
    }

    @Override
    public boolean shouldBeShown() {
        // Shown only when AccountUtil.isAnyAccountPush() is true and the push service's handler is
        // a DummyPushHandler; without push accounts there is nothing to warn about.
        return AccountUtil.isAnyAccountPush()
                && Embryo.getService(PushService.class).getPushHandler() instanceof DummyPushHandler;
    }

    @Override
    public String getHiveID() {
        return "google_play_support";
    }
}
