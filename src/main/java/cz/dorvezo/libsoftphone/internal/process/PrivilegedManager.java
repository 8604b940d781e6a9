/*
 * Single main-thread entry point that wires a NotificationOwner, a ServiceConnectionOwner and a
 * PrivilegedContextHolder, in that order, and forwards start, stop, listener and notification
 * calls to them. Every public instance method asserts the main thread first. start and stop wrap
 * exceptions in a TaskResult, except when AssertUtil.isDebug() is true, where the exception is
 * rethrown.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.ThreadUtil;
import cz.dorvezo.libsoftphone.internal.util.AssertUtil;

import java.util.function.Supplier;

public final class PrivilegedManager {

    /**
     * Defaults handed to NotificationDefaultsProvider as suppliers in the constructor.
     */
    public static final String DEFAULT_CHANNEL_ID = "SDKForegroundServiceRepository";
    public static final String DEFAULT_CHANNEL_NAME = "App status";
    public static final Integer DEFAULT_NOTIFICATION_ID = 404942406;

    /**
     * Logger shared by the holder and the connection owner as well.
     */
    static final Log LOG = new Log(PrivilegedManager.class);
    /**
     * Created lazily by getInstance, whose main-thread assertion limits access to one thread.
     */
    private static PrivilegedManager sPrivilegedManager = null;

    private final PrivilegedContextHolder mContextHolder;
    private final ServiceConnectionOwner mConnectionOwner;
    private final NotificationOwner mNotificationOwner;

    /**
     * Returns the singleton instance of the PrivilegedManager
     * <p>
     * Must be called from the main thread.
     */
    public static PrivilegedManager getInstance() {
        ThreadUtil.assertMainThread();
        if (sPrivilegedManager == null) {
            sPrivilegedManager = new PrivilegedManager();
        }

        return sPrivilegedManager;
    }

    private PrivilegedManager() {
        this(AndroidUtil.getApplicationContext());
    }

    /**
     * Must be called from the main thread.
     */
    public PrivilegedManager(@NonNull Context context) {
        ThreadUtil.assertMainThread();
        // Owners are built in dependency order: the connection owner needs the notification owner,
        // and the holder registers on the connection owner when constructed. Each instance made
        // through this public constructor gets its own owners and restart receiver, apart from the
        // singleton.
        var notificationDefaults = new NotificationDefaultsProvider.Builder()
                .setNotificationId(() -> DEFAULT_NOTIFICATION_ID)
                .setChannelId(() -> DEFAULT_CHANNEL_ID)
                .setChannelName(() -> DEFAULT_CHANNEL_NAME)
                .build();
        mNotificationOwner = new NotificationOwner(
                context,
                ContextCompat.getSystemService(context, NotificationManager.class),
                notificationDefaults
        );
        mConnectionOwner = new ServiceConnectionOwner(context, mNotificationOwner);
        mContextHolder = new PrivilegedContextHolder(context, mConnectionOwner);
    }

    public void setNotification(Notification notification) {
        ThreadUtil.assertMainThread();
        mNotificationOwner.setNotification(notification);
    }

    /**
     * A null from the holder means a bind failed; it becomes an IllegalStateException so it takes
     * the same path as thrown errors: rethrown in debug builds, else logged and returned as
     * Failure.
     */
    public <T extends PrivilegedContext> TaskResult<T> start(@NonNull Supplier<T> providerSupplier) {
        ThreadUtil.assertMainThread();
        try {
            final T ctx = mContextHolder.start(providerSupplier);
            if (ctx == null) {
                throw new IllegalStateException("privileged context could not be started");
            }
            return new TaskResult.Success<>(ctx);
        } catch (final Throwable exception) {
            if (AssertUtil.isDebug()) {
                throw exception;
            }

            LOG.error("start failed, reason: " + exception.getMessage());
            return new TaskResult.Failure<>(exception);
        }
    }

    /**
     * An untracked context makes the holder throw, which becomes a Failure or, in debug builds, is
     * rethrown; success returns the same context.
     */
    public <T extends PrivilegedContext> TaskResult<T> stop(@NonNull T ctx) {
        ThreadUtil.assertMainThread();
        try {
            mContextHolder.stop(ctx);
            return new TaskResult.Success<>(ctx);
        } catch (final Throwable exception) {
            if (AssertUtil.isDebug()) {
                throw exception;
            }

            LOG.error("stop failed, reason: " + exception.getMessage());
            return new TaskResult.Failure<>(exception);
        }
    }

    /**
     * True only while at least one service has connected and entered the foreground; a bind
     * requested but not yet connected does not count.
     */
    public boolean isActive() {
        ThreadUtil.assertMainThread();
        return mConnectionOwner.anyBound();
    }

    /**
     * @param listener the listener to be registered.
     */
    public void registerServiceListener(@NonNull PrivilegeServiceListener listener) {
        ThreadUtil.assertMainThread();
        mContextHolder.registerListener(listener);
    }

    /**
     * @param listener the listener to unregister
     */
    public void unregisterServiceListener(@NonNull PrivilegeServiceListener listener) {
        ThreadUtil.assertMainThread();
        mContextHolder.unregisterListener(listener);
    }

    /**
     * Outcome of start or stop; get and getError return null for the other outcome, decided by
     * whether the instance is a Success.
     */
    public interface TaskResult<T extends PrivilegedContext> {

        default boolean isSuccess() {
            return this instanceof Success;
        }

        @Nullable
        default T get() {
            if (isSuccess()) {
                return ((Success<T>) this).value;
            }

            return null;
        }

        @Nullable
        default Throwable getError() {
            if (!isSuccess()) {
                return ((Failure<T>) this).error;
            }

            return null;
        }

        class Success<T extends PrivilegedContext> implements TaskResult<T> {
            public final T value;

            public Success(T value) {
                this.value = value;
            }
        }

        class Failure<T extends PrivilegedContext> implements TaskResult<T> {
            @NonNull
            public final Throwable error;

            public Failure(@NonNull Throwable error) {
                this.error = error;
            }
        }
    }
}
