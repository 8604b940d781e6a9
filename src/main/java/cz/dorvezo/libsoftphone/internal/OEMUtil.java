/*
 * Identifies the device manufacturer from Build.MANUFACTURER and derives device-specific decisions
 * from it. getDeviceOEM maps the raw string to one of the lower-case constants or null, and the
 * other checks switch on that result. isDeviceWithModifications marks which recognized
 * manufacturers need special handling; one case is settled by reading system properties through
 * reflection. considerCISupport gives a static call-integration verdict from the manufacturer and
 * SDK level, and considerCISupportNow narrows it with a runtime SIM check. OEMPermission ties a
 * permission check to a manufacturer constant.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.telecom.SystemFeature;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;

/**
 * Get info about the current device, whether it is OEM modified etc..
 *
 * @see OEMPermission
 */
public class OEMUtil {

    private static final Log LOG = new Log(OEMUtil.class);

    /**
     * Call-integration verdicts returned by the considerCISupport methods, which carry a
     * source-only marker annotation instead of using a type-checked enum.
     */
    public static final int CI_SUPPORTED = 0;
    public static final int CI_UNSUPPORTED = 1;
    public static final int CI_BY_USER_CONFIRMATION = 2;

    public static final String XIAOMI = "xiaomi";
    public static final String SAMSUNG = "samsung";
    public static final String OPPO = "oppo";
    public static final String VIVO = "vivo";
    public static final String REALME = "realme";
    public static final String DOOGEE = "doogee";
    public static final String CUBOT = "cubot";
    public static final String HUAWEI = "huawei";

    /**
     * A case-insensitive match returns the canonical lower-case constant, so callers can compare
     * with equals or a switch; any other manufacturer string, including null, gives null.
     */
    public static String getDeviceOEM() {
        String oem = Build.MANUFACTURER;

        if (XIAOMI.equalsIgnoreCase(oem)) {
            return XIAOMI;
        }

        if (SAMSUNG.equalsIgnoreCase(oem)) {
            return SAMSUNG;
        }

        if (OPPO.equalsIgnoreCase(oem)) {
            return OPPO;
        }

        if (VIVO.equalsIgnoreCase(oem)) {
            return VIVO;
        }

        if (REALME.equalsIgnoreCase(oem)) {
            return REALME;
        }

        if (DOOGEE.equalsIgnoreCase(oem)) {
            return DOOGEE;
        }

        if (CUBOT.equalsIgnoreCase(oem)) {
            return CUBOT;
        }

        if (HUAWEI.equalsIgnoreCase(oem)) {
            return HUAWEI;
        }

        return null;
    }

    public static boolean hasPlatformModOEM(@OEM String oem) {
        final String deviceOEM = getDeviceOEM();
        // False whenever the manufacturer is unrecognized, and for a null argument, since
        // equals(null) is false.
        return deviceOEM != null && deviceOEM.equals(oem);
    }

    /**
     * Reads two system properties through the hidden SystemProperties.get(String) by reflection;
     * the class object is passed as the receiver, which invoke ignores for a static method.
     */
    private static boolean decideForXiaomi() {
        try {
            // In case of Xiaomi, we decide by the MIUI version code or version name

            final Class<?> systemPropertiesClass =
                    Class.forName("android.os.SystemProperties");
            final Method methodGet = systemPropertiesClass.getMethod("get", String.class);
            final String miuiVersionCode = (String) methodGet.invoke(systemPropertiesClass,
                    "ro.miui.ui.version.code");
            final String miuiVersionName = (String) methodGet.invoke(systemPropertiesClass,
                    "ro.miui.ui.version.name");

            android.util.Log.d("MIUI", "Version code" + miuiVersionCode +
                    ", MIUI version name" + miuiVersionName);

            // Either property is enough: a numeric code of at least 10 passes, or a name
            // containing 'V' followed by two digits from 1 to 9, e.g. 'V12'. An empty or missing
            // property fails its own test.
            final boolean versionCodeOkay = !TextUtils.isEmpty(miuiVersionCode) &&
                    Long.parseLong(miuiVersionCode) >= 10;
            final boolean versionNameOkay = !TextUtils.isEmpty(miuiVersionName) &&
                    miuiVersionName.matches(".*V[1-9][1-9].*");

            return versionCodeOkay || versionNameOkay;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            // Any reflection failure is treated as no modification.
            LOG.warning("Exception thrown when getting miui version: %s", e);
            return false;
        }
    }

    /**
     * Returns true for six of the recognized constants, defers one to the property check, and
     * returns false for the remaining constant and for unrecognized devices.
     */
    public static boolean isDeviceWithModifications() {
        final String deviceOEM = getDeviceOEM();
        if (deviceOEM == null) {
            return false;
        }

        switch (deviceOEM) {
            case XIAOMI:
                // we need to do further decision about xiaomi...
                return decideForXiaomi();
            case OPPO:
            case VIVO:
            case REALME:
            case DOOGEE:
            case CUBOT:
            case SAMSUNG:
                return true;
        }

        return false;
    }

    /**
     * Runtime narrowing: no telephony service or no SIM means unsupported; otherwise the user has
     * to confirm.
     */
    private static int decideForBBKElectronics() {
        SystemFeature.Telephony outcome = TelecomUtil.getTelephonyService();
        if (!outcome.isAvailable()) {
            return CI_UNSUPPORTED;
        }

        if (outcome.require().getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            LOG.warning("This BBK Electronics device doesn't have a SIM card inserted, " +
                    "cannot use call integration now!");
            return CI_UNSUPPORTED;
        }

        // a SIM card is present, leave the decision to the user
        return CI_BY_USER_CONFIRMATION;
    }

    /**
     * @return Considers the support of call integration in regards to the RUNTIME checks, to have
     * more reduced sample space..
     */
    @OEMCallIntegrationSupport
    public static int considerCISupportNow() {
        // An unsupported static verdict is final; the runtime checks below can only narrow a
        // verdict, never widen it.
        final int raw = considerCISupport();

        if (raw == CI_UNSUPPORTED) {
            return raw;
        }

        final String deviceOEM = getDeviceOEM();
        // For these three constants the verdict reaching this point is always
        // CI_BY_USER_CONFIRMATION (SDK above P), and the SIM check may lower it to CI_UNSUPPORTED.
        if (deviceOEM != null && isDeviceWithModifications()) {
            switch (deviceOEM) {
                case OPPO:
                case VIVO:
                case REALME:
                    return decideForBBKElectronics();
            }
        }

        return raw;
    }

    @OEMCallIntegrationSupport
    public static int considerCISupport() {
        // Unrecognized or unmodified devices, including the constant that
        // isDeviceWithModifications never flags, are reported as supported.
        final String deviceOEM = getDeviceOEM();
        if (deviceOEM == null || !isDeviceWithModifications()) {
            return CI_SUPPORTED;
        }

        switch (deviceOEM) {
            case DOOGEE:
            case CUBOT:
                return CI_UNSUPPORTED;
            // Supported whatever the property check returned, since an unmodified device has
            // already returned above.
            case XIAOMI:
            case SAMSUNG:
                return CI_SUPPORTED;
            case OPPO:
            case VIVO:
            case REALME:
                // Depends on platform level: e.g. API 29 gives CI_BY_USER_CONFIRMATION, while API
                // 28 (P) gives CI_UNSUPPORTED.
                return Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? CI_BY_USER_CONFIRMATION :
                        CI_UNSUPPORTED;
        }

        return CI_SUPPORTED;
    }

    public static boolean supportsMediaStoreIsPending() {
        final String deviceOEM = getDeviceOEM();
        if (deviceOEM == null) {
            return true;
        }

        switch (deviceOEM) {
            // not supported on Samsung with Android 10
            case SAMSUNG: {
                // Only API 29 (Q) is excluded; every other SDK level for this manufacturer reports
                // support.
                return Build.VERSION.SDK_INT != Build.VERSION_CODES.Q;
            }
        }

        return true;
    }

    public static boolean probablyNeedsDelayedAudioRouteRegistration() {
        // Exact, case-sensitive match on brand and device codename, independent of getDeviceOEM.
        return "POCO".equals(Build.BRAND) && "alioth".equals(Build.DEVICE);
    }

    /**
     * Source-only markers: they are discarded at compile time, so the marked values are never
     * checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OEM {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OEMCallIntegrationSupport {

    }

    public interface OEMPermission {
        /**
         * Obtains the OEM permission state
         *
         * @param context - context
         * @return true, if the permission is granted, false if not, empty if desired pattern
         * not implemented
         */
        Optional<Boolean> isGranted(Context context);

        default boolean isOEMRequired() {
            // Objects.equals is also true when both sides are null, so an implementation returning
            // null from getOEM counts as required on an unrecognized device.
            return Objects.equals(getDeviceOEM(), getOEM());
        }

        String getOEM();
    }
}
