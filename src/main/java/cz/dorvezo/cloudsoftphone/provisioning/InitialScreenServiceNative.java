package cz.dorvezo.cloudsoftphone.provisioning;

import android.content.res.Resources;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.NativeBridge;

public class InitialScreenServiceNative {

    @JNI
    public static void propagateInitialScreenStrings(InitialScreen initialScreen) {
        // the build's configuration of the first screen
        final Resources res = AndroidUtil.getResources();
        initialScreen.webRegistrationUrl = res.getString(R.string.initial_screen_web_registration_url);
        initialScreen.link1Title = res.getString(R.string.initial_screen_link1_title);
        initialScreen.link1Url = res.getString(R.string.initial_screen_link1_url);
        initialScreen.link2Title = res.getString(R.string.initial_screen_link2_title);
        initialScreen.link2Url = res.getString(R.string.initial_screen_link2_url);
        initialScreen.troubleshooting.mode = res.getString(R.string.initial_screen_troubleshooting_mode);
        initialScreen.troubleshooting.target = res.getString(R.string.initial_screen_troubleshooting_target);
        NativeBridge.log("Initial screen strings: " + initialScreen);
    }

}
