/*
 * Replaces the base app-reset entry point without calling it: the reset-flow intent is built from,
 * and started with, the context that AndroidUtil returns.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.softphone.content.NativeSoftphoneGuiAndroidSoftphoneAppInterface;

public class NativeCloudphoneGuiAndroidSoftphoneAppInterface extends NativeSoftphoneGuiAndroidSoftphoneAppInterface {
    private static final Log LOG = new Log(NativeCloudphoneGuiAndroidSoftphoneAppInterface.class);

    @Override
    public void startAppResetFlow() {
        Context context = AndroidUtil.getContext();
        context.startActivity(ResetActivity.getResetFlowIntent(context));
    }
}
