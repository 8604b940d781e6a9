/*
 * Base for services that show a window over other apps. onCreate gets the window manager and
 * prepares wrap-content, non-focusable, translucent overlay parameters, and keeps both in
 * protected fields for subclasses. API reports whether drawing over other apps is allowed, and
 * showOverlayPermissionDialog sends the user to the system setting that grants it. The service
 * can't be bound.
 */
package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ToastUtil;

/**
 * A service that draws a window over other apps.
 */
public abstract class BaseAlertService extends Service {

    /**
     * Whether the app may draw over other apps.
     */
    public static final class API {
        private API() {
        }

        public static boolean hasOverlayPermission() {
            return Settings.canDrawOverlays(AndroidUtil.getContext());
        }
    }

    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mWindowParams;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY needs the overlay permission; FLAG_NOT_FOCUSABLE leaves key
        // input to the windows behind.
        mWindowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks the user to let the app draw over other apps: opens the system's setting of it.
     */
    protected void showOverlayPermissionDialog(Context context) {
        ToastUtil.longToast(R.string.show_overlay_permission_request);
        // The package URI opens this app's own setting; FLAG_ACTIVITY_NEW_TASK lets a non-activity
        // context, such as a service, start it.
        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
