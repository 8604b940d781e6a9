/*
 * Posts and cancels system notifications through NotificationManager. Each notification is
 * addressed by an optional tag plus its Type's integer ID, so showing the same type again with the
 * same tag replaces the earlier notification. Every show and hide is logged by type name. Only
 * show reports back to the Callback. The Callback also turns raw IDs of active notifications back
 * into Types for logging in hideAll.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.util.AssertUtil;

import java.util.Objects;

/**
 * Implementation of {@link NotificationEmitter} using {@link NotificationManager}
 * especially {@link NotificationManager#notify} and {@link NotificationManager#cancel}.
 */
public class NotificationEmitterImpl implements NotificationEmitter {
    private static final Log LOG = new Log(NotificationEmitterImpl.class);

    private final NotificationManager mNotificationManager;
    private final Callback mCallback;

    public NotificationEmitterImpl(Context service, Callback callback) {
        mCallback = callback;
        mNotificationManager = ContextCompat.getSystemService(service, NotificationManager.class);
    }

    @Override
    public void show(Type type, Notification notification) {
        // A null tag means the notification is addressed by its ID alone.
        show(null, type, notification);
    }

    @Override
    public void show(String statusBarId, Type type, Notification notification) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(notification);
        logShowNotification(statusBarId, type, notification);
        mNotificationManager.notify(statusBarId, type.getId(), notification);
        // Called only after notify returns, so a failing notify skips the callback.
        mCallback.onEmitted(type, notification);
    }

    @Override
    public void hide(Type type) {
        hide(null, type);
    }

    @Override
    public void hide(String statusBarId, Type type) {
        Objects.requireNonNull(type);
        logCancelNotification(statusBarId, type);
        // The cancel only matches when it uses the same tag and ID pair that was used for show.
        mNotificationManager.cancel(statusBarId, type.getId());
    }

    @Override
    public void hideAll() {
        for (StatusBarNotification activeNotification: mNotificationManager.getActiveNotifications()){
            // Each active notification is logged before the bulk cancel. Its raw ID is mapped back
            // to a Type through the callback so that its name can be printed.
            logCancelNotification(activeNotification.getTag(), mCallback.resolveType(activeNotification.getId()));
        }
        try {
            mNotificationManager.cancelAll();
        } catch (SecurityException e) {
            // On API 26 and above a SecurityException is rethrown to the caller. On older versions
            // it is only logged, and hideAll returns normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                throw e;
            } else {
                LOG.fail("Failed to cancel all notifications", e);
            }
        }
    }

    private void logShowNotification(String statusBarId, Type type, Notification notification) {
        StringBuilder logBuilder = new StringBuilder().append("Showing notification ");
        if (statusBarId != null) {
            logBuilder.append("(").append(statusBarId).append(")");
        }
        logBuilder.append(type.getName());
        // The full Notification dump is added only in debug builds.
        if(AssertUtil.isDebug()) {
            logBuilder.append(" DEBUG: ").append(notification.toString());
        }
        LOG.info(logBuilder.toString());
    }

    private void logCancelNotification(String statusBarId, Type type) {
        StringBuilder logBuilder = new StringBuilder().append("Hiding notification ");
        if (statusBarId != null) {
            logBuilder.append("(").append(statusBarId).append(")");
        }
        logBuilder.append(type.getName());
        LOG.info(logBuilder.toString());
    }

}
