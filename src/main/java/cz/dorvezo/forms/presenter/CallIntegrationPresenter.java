/*
 * Decides whether the calling-integration wizard must be shown and can register the app's
 * system-managed phone account. The wizard is wanted only when the engine mode is "managed" and at
 * least one requirement fails: the phone permission, the Bluetooth permission on Android 12 and
 * later, the overlay permission, or an existing system-managed phone account found through
 * TelecomUtil.
 */
package cz.dorvezo.forms.presenter;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Permissions;

public class CallIntegrationPresenter {
    private final Context mContext;

    public CallIntegrationPresenter(Context context) {
        mContext = context;
    }

    public boolean shouldShowWizard(String engineMode) {
        return "managed".equals(engineMode) && !areRequirementsSatisfied();
    }

    public boolean areRequirementsSatisfied() {
        return isPhonePermissionGranted()
                && isBluetoothPermissionGranted()
                && isOverlayPermissionGranted()
                && TelecomUtil.findSystemManagedPhoneAccountHandle(mContext).isPresent();
    }

    public void registerCallingAccount() {
        // Returns early once the account exists, so repeated calls do no registration work;
        // otherwise the telephony components are first put into a valid state and only then is the
        // managed account ensured.
        if (TelecomUtil.findSystemManagedPhoneAccountHandle(mContext).isPresent()) {
            return;
        }
        SoftphoneGuiContext softphoneGuiContext = SoftphoneGuiContext.instance();
        softphoneGuiContext.ensureTelephonyComponentsInValidState();
        softphoneGuiContext.ensureApplicationHasManagedAccount();
    }

    private boolean isPhonePermissionGranted() {
        return Permissions.PHONE.isGranted();
    }

    private boolean isOverlayPermissionGranted() {
        return Settings.canDrawOverlays(mContext);
    }

    private boolean isBluetoothPermissionGranted() {
        // Before Android 12 (API S) this check passes without consulting Permissions.BLUETOOTH.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || Permissions.BLUETOOTH.isGranted();
    }
}
