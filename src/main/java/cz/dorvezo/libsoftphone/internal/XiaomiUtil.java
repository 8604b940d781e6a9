/*
 * Permission and settings helpers that act only when getDeviceOEM reports the manufacturer
 * constant this class is tied to; on any other device each call returns an empty Optional. Each
 * MIUIPermission constant carries an app-op code, and its isGranted delegates to
 * checkMIUIPermission, which queries AppOpsManager through reflection. getIntentForAutostartMenu
 * builds an explicit intent for a settings screen and returns it only if an activity resolves for
 * it.
 */
package cz.dorvezo.libsoftphone.internal;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;

import java.util.Optional;

public final class XiaomiUtil {

    private XiaomiUtil() {
    }

    /**
     * MIUI permission ops
     */
    public enum MIUIPermission implements OEMUtil.OEMPermission {
        WIFI_CHANGE(10001),
        BLUETOOTH_CHANGE(10002),
        DATA_CONNECT_CHANGE(10003),
        SEND_MMS(10004),
        READ_MMS(10005),
        WRITE_MMS(10006),
        BOOT_COMPLETED(10007),
        AUTO_START(10008),
        NFC_CHANGE(10009),
        DELETE_SMS(10010),
        DELETE_MMS(10011),
        DELETE_CONTACTS(10012),
        DELETE_CALL_LOG(10013),
        EXACT_ALARM(10014),
        ACCESS_XIAOMI_ACCOUNT(10015),
        NFC(10016),
        INSTALL_SHORTCUT(10017),
        READ_NOTIFICATION_SMS(10018),
        GET_TASKS(10019),
        SHOW_WHEN_LOCKED(10020),
        BACKGROUND_START_ACTIVITY(10021),
        GET_INSTALLED_APPS(10022),
        SERVICE_FOREGROUND(10023);

        /**
         * App-op code passed to checkOpNoThrow; it is fixed per constant by the enum constructor.
         */
        public final int opInt;

        MIUIPermission(int opInt) {
            this.opInt = opInt;
        }

        @Override
        public Optional<Boolean> isGranted(Context context) {
            return checkMIUIPermission(context, this);
        }

        @Override
        public String getOEM() {
            // Ties each constant to its manufacturer, so isOEMRequired is true only on such
            // devices.
            return OEMUtil.XIAOMI;
        }
    }

    public static Optional<Boolean> checkMIUIPermission(Context context, MIUIPermission op) {
        if (!OEMUtil.XIAOMI.equals(OEMUtil.getDeviceOEM())) {
            return Optional.empty();
        }

        try {
            AppOpsManager localAppOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Calls the checkOpNoThrow overload that takes an int op code through reflection,
            // passing this app's uid and package name.
            int invoke = (int) AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class).invoke(
                    localAppOpsManager,
                    op.opInt,
                    android.os.Process.myUid(),
                    context.getPackageName());

            // Only MODE_ALLOWED counts as granted; any other returned mode yields false.
            return Optional.of(invoke == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static Optional<Intent> getIntentForAutostartMenu(Context context) {
        if (!OEMUtil.XIAOMI.equals(OEMUtil.getDeviceOEM())) {
            return Optional.empty();
        }

        final Intent intent = new Intent("miui.intent.action.OP_AUTO_START");

        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Returns the intent only if an activity resolves for it, so callers can start it without
        // handling a missing screen.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return Optional.empty();
        }

        return Optional.of(intent);
    }
}
