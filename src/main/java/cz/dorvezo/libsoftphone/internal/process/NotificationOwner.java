package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.libsoftphone.R;

import java.util.Objects;

/**
 * Class that is holding the current notification and manages notification ownership.
 */
final class NotificationOwner {
    /**
     * A interface which represents a notification info which is a pair of notification id and notification data.
     */
    public interface NotificationInfo {
        /**
         * Returns the notification id
         * @return id
         */
        Integer getId();

        /**
         * Returns the notification data
         * @return data
         */
        Notification getNotification();

        /**
         * Factory method for creating a new notification info.
         * @param id the notification id
         * @param notification the notification data
         * @return the created info instance
         */
        static NotificationInfo of(final Integer id, final Notification notification) {
            // Both values are checked up front, so getId and getNotification never return null.
            Objects.requireNonNull(id, "id is null");
            Objects.requireNonNull(notification, "notification is null");
            return new NotificationInfo() {
                @Override
                public Integer getId() {
                    return id;
                }

                @Override
                public Notification getNotification() {
                    return notification;
                }
            };
        }

    }

    private final MutableLiveData<NotificationInfo> mNotification = new MutableLiveData<>();
    private final NotificationManager mNotificationManager;
    private final Context mContext;
    private final NotificationDefaultsProvider mNotificationDefaultsProvider;

    /**
     * Constructor.
     *
     * @param context a context of the parent service
     * @param notificationManager a notification manager to use
     * @param notificationDefaultsProvider a defaults provider for this owner
     */
    public NotificationOwner(final Context context,
                             final NotificationManager notificationManager,
                             final NotificationDefaultsProvider notificationDefaultsProvider) {
        this.mContext = context;
        this.mNotificationManager = notificationManager;
        this.mNotificationDefaultsProvider = notificationDefaultsProvider;
    }

    /**
     * Sets the desired notification and takes ownership over it.
     * @param notification the desired notification
     * @return the info of the corrected notification
     */
    public NotificationInfo setNotification(final Notification notification) {
        // The notification is validated first and its channel is set up before observers get the
        // new value.
        NotificationInfo newInfo = getValidNotification(notification);
        syncChannel(newInfo.getNotification());
        // MutableLiveData.setValue must be called on the main thread.
        mNotification.setValue(newInfo);
        return newInfo;
    }

    /**
     * Retrieves the current notification as an observable.
     * @return the notification
     */
    public LiveData<NotificationInfo> getNotification() {
        return mNotification;
    }

    /**
     * Sends a notification without changing the ownership.
     * @param notification the notification
     */
    public void notify(final Notification notification) {
        // Posts under the default id, replacing what is shown without changing the owned value in
        // mNotification.
        mNotificationManager.notify(mNotificationDefaultsProvider.getNotificationId(), notification);
    }

    /**
     * Corrects the passed notification. Applies the default flags and checks
     * requirements. If the notification is null or any requirement is missed, it returns an empty notification.
     *
     * @param notification to be checked, may be null
     * @return Notification corrected or an empty one.
     */
    private NotificationInfo getValidNotification(final Notification notification) {
        // This never returns null: a null or invalid notification is replaced by the empty
        // placeholder.
        if (notification == null) {
            return createInfo(buildEmptyNotification());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A small icon is required from API 23, and a channel id from API 26.
            if (notification.getSmallIcon() == null) {
                PrivilegedManager.LOG.error("Cannot fire notification without a small icon");
                return createInfo(buildEmptyNotification());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notification.getChannelId() == null) {
                PrivilegedManager.LOG.error("Cannot fire notification without a channel id");
                return createInfo(buildEmptyNotification());
            }
        }

        // Apply the default flags to the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_ONGOING_EVENT;
        // The caller's notification object itself is returned, with its flags changed in place.
        return createInfo(notification);
    }

    /**
     * Creates the default notification channel if the notification uses it, otherwise removes it.
     * @param notification the notification whose channel id is checked
     */
    private void syncChannel(final Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The empty placeholder is built with the default channel id, so falling back always
            // creates the default channel.
            if (mNotificationDefaultsProvider.getChannelId().equals(notification.getChannelId())) {
                // The notification uses the default channel, make sure it exists.
                createDefaultNotificationChannel();
            } else {
                // The notification uses its own channel, the default one is not needed.
                removeDefaultNotificationChannel();
            }
        }
    }

    /**
     * Creates a default notification channel with the id and name
     * given by the notification defaults provider.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDefaultNotificationChannel() {
        final NotificationChannel channel;
        // Low importance without lights, vibration, sound or badge keeps the default channel
        // silent. Android keeps most settings of an existing channel when it is created again.
        channel = new NotificationChannel(mNotificationDefaultsProvider.getChannelId(),
                                          mNotificationDefaultsProvider.getChannelName(),
                                          NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setShowBadge(false);

        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Removes a default notification channel with the id
     * given by the notification defaults provider.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void removeDefaultNotificationChannel() {
        mNotificationManager.
                deleteNotificationChannel(mNotificationDefaultsProvider.getChannelId());
    }

    private NotificationInfo createInfo(final Notification notification) {
        // Every info carries the provider's notification id, whatever the notification is.
        return NotificationInfo.of(mNotificationDefaultsProvider.getNotificationId(), notification);
    }

    /**
     * Prepares an empty notification with the only reason to be posted as replacement
     * notification when any other is not suitable.
     *
     * @return notification instance
     */
    private Notification buildEmptyNotification() {
        final Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the default channel id is used, and the small icon satisfies the checks
            // in getValidNotification.
            builder = new Notification.Builder(mContext, mNotificationDefaultsProvider.getChannelId());
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(R.drawable.small_icon_dummy);
        return builder.build();
    }
}
