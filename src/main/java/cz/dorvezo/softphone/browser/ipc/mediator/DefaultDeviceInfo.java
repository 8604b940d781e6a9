/*
 * Classifies the device as High or Mid performance from its manufacturer, camera count, screen
 * size, total RAM and NFC presence. The rules are checked in order and the first match returns
 * High; a device matching none is Mid. The helpers return 0 when a system service or the camera
 * query is unavailable, which makes their rules fail rather than throw.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;

public class DefaultDeviceInfo implements IPCCapability.DeviceInfo {
    private static final Log LOG = new Log(DefaultDeviceInfo.class);
    private static final int WIDTH_THRESH_HOLD = 1440;
    private static final int HEIGHT_THRESH_HOLD = 1920;
    private static final String MANUFACTURER_GOOGLE = "google";
    private static final String MANUFACTURER_ONEPLUS = "oneplus";
    /**
     * 5 GiB in bytes: 5 × 1024³ = 5,368,709,120.
     */
    private static final long RAM_THRESH_HOLD = 5L * (long) Math.pow(1024, 3);

    private final Context mContext;

    public DefaultDeviceInfo(@NonNull Context context) {
        mContext = context;
    }

    @Override
    @NonNull
    public DevicePerformanceProfile getPerformanceProfile() {
        final String manufacture = Build.MANUFACTURER.toLowerCase();
        // Example: a Google device with three cameras is High regardless of memory or screen.
        if (manufacture.equals(MANUFACTURER_GOOGLE) && getCameraCount() >= 3) {
            return DevicePerformanceProfile.High;
        }

        // Example: a OnePlus with screen height 2400 and 8 GiB of RAM is High; a height of exactly
        // 1920 fails because the test is strict.
        if (manufacture.equals(MANUFACTURER_ONEPLUS) && AndroidUtil.getScreenHeight() > HEIGHT_THRESH_HOLD && getTotalMemory() > RAM_THRESH_HOLD) {
            return DevicePerformanceProfile.High;
        }

        // On API 28 and above, an NFC-capable device is High if it has over 5 GiB of RAM or a
        // screen width of at least 1440.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (defaultAdapter != null && (getTotalMemory() > RAM_THRESH_HOLD || AndroidUtil.getScreenWidth() >= WIDTH_THRESH_HOLD)) {
                return DevicePerformanceProfile.High;
            }
        }

        return DevicePerformanceProfile.Mid;
    }

    private int getCameraCount() {
        final CameraManager cameraManager = ContextCompat.getSystemService(mContext, CameraManager.class);
        if (cameraManager == null) {
            return 0;
        }

        try {
            return cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            LOG.error("Failed to get camera count", e);
            return 0;
        }
    }

    private long getTotalMemory() {
        final ActivityManager activityManager = ContextCompat.getSystemService(mContext, ActivityManager.class);
        if (activityManager == null) {
            return 0L;
        }

        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.totalMem;
    }
}
