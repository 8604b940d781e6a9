package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows and hides the notifications of the application by their {@link Type}.
 */
public interface NotificationEmitter {

    /**
     * Identifies a notification: its id in the status bar and a name for the log.
     */
    interface Type extends Parcelable {
        /**
         * Used as the notification's id in the status bar, so each type needs its own.
         */
        int getId();

        String getName();
    }

    interface Callback {
        /**
         * @return the type of a notification shown under the id
         */
        @Nullable
        Type resolveType(int id);

        /**
         * Called after the notification was shown.
         */
        void onEmitted(@NonNull Type type, @NonNull Notification notification);
    }

    void show(Type type, Notification notification);

    void show(String statusBarId, Type type, Notification notification);

    void hide(Type type);

    void hide(String statusBarId, Type type);

    void hideAll();

    /**
     * The callback is handed to the implementation made here.
     */
    static NotificationEmitter create(Context context, Callback callback) {
        return new NotificationEmitterImpl(context, callback);
    }
}
