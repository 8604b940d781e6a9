/*
 * Builds the intents that let the user exempt this app from battery optimizations, and reports
 * whether it already is exempt. getIgnoreIntent picks the direct per-app request when the app
 * holds the request permission. Otherwise it falls back to the general settings screen that
 * getManageIntent opens.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;

public class BatteryOptimizationUtil
{

    public static Intent getIgnoreIntent()
    {
        Intent intent;
        if (hasRequestPermission())
        {
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The opaque "package:<name>" URI names this app, so the system request concerns this
            // package alone.
            Uri data = new Uri.Builder()
                    .scheme("package")
                    .opaquePart(AndroidUtil.getApplication().getPackageName())
                    .build();
            intent.setData(data);
        }
        else
        {
            intent = getManageIntent();
        }
        return intent;
    }

    public static Intent getManageIntent()
    {
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    @SuppressLint("InlinedApi")
    public static boolean hasRequestPermission()
    {
        return AndroidUtil.checkPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    public static boolean isIgnoring()
    {
        PowerManager powerManager = AndroidUtil.getApplicationContext().getSystemService(PowerManager.class);
        // Without a PowerManager the app is reported as not exempt.
        if (powerManager == null) return false;
        return powerManager.isIgnoringBatteryOptimizations(AndroidUtil.getApplicationContext().getPackageName());
    }
}
