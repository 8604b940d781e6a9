package cz.dorvezo.softphone.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.util.List;

/**
 * Registered with ApplicationServices at the Init runtime level.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface SoftphoneNotificationService extends ApplicationServices.Service {

    /**
     * Prefixed with the application ID, so group keys differ between applications with different
     * IDs.
     */
    String MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_MESSAGE_GROUP";

    /**
     * The string says MISSING while the constant says MISSED. Changing the string changes the
     * group key of notifications already shown.
     */
    String MISSED_CALLS_GROUP_NAME = AndroidUtil.getApplicationId() + "_MISSING_CALLS_GROUP";

    /**
     * Receives each shown notification together with the type it was shown under.
     */
    interface NotificationListener {
        void onShown(NotificationEmitter.Type type, Notification notification);
    }

    /**
     * Show notification relating to new message.
     *
     * @param messageEvent newly arrived message
     * @param unreadMessages unread messages info
     */
    void showMessageEventNotification(MessageEvent messageEvent, UnreadMessagesInfo unreadMessages, NotificationEmitter.Type notificationType);

    /**
     * Cancel notification for single message stream
     *
     * @param streamKey stream with a message notification
     */
    void cancelMessageNotification(String streamKey);

    /**
     * Cancel notification relating to all messages.
     */
    void cancelAllMessageNotifications();

    /**
     * Show missed call notification.
     *
     * @param context  context in which the notification should be made.
     * @param missedCallEvent last missed call event
     */
    void showMissedCallsNotification(Context context, List<CallEvent> missedCallEvent);

    /**
     * Show notification indicating that call is in progress
     *
     * @param callEvent call event
     */
    void showCallInProgressNotification(CallEvent callEvent, Call.State callState);

    /**
     * Show notification indicating that call is on hold
     */
    void showCallOnHoldNotification();

    /**
     * Create a status notification which will persist in the system bar.
     */
    Notification createStatusNotification(Context service, String accountId, int registrationStatusId, int dozeWarningStatusId, boolean registered);

    void updateStatusNotification();

    /**
     * Show notification indicating that call was answered elsewhere.
     */
    void showCallAnsweredElseWhereNotification(CallEvent callEvent);

    /**
     * Show notification indicating incoming call
     */
    void showRingingCallNotification(CallEvent callEvent);

    void addListener(NotificationListener listener);

    void removeListener(NotificationListener listener);

    /**
     * Updates the voicemail notification.
     */
    void updateVoicemailNotification(AccountXml accountXml, Voicemail.Record record);

    /**
     * Cancels the currently shown notification.
     */
    void cancelNotificationType(NotificationEmitter.Type type);

    /**
     * Cancels all currently shown notifications.
     */
    void cancelAllNotifications();

    /**
     * Show a simple notification with the given text.
     *
     * @param type its category
     */
    void showSimpleNotificationWithText(Context service, NotificationEmitter.Type type, String shortText, int notifcationId);

    /**
     * Show push call notification
     *
     * @param json message for rendering the notification
     */
    void showPushCallNotification(String json);
    /**
     * Show push call notification with custom style
     *
     * @param json message for rendering the notification
     * @param pcSpec the style to use for the notification
     */
    void showPushCallNotificationWithStyle(String json, NotificationCompat.Style pcSpec);

    /**
     * Will create and show notification base on @PushAlert object.
     */
    void tryShowNotificationForPushAlert(PushAlert pushAlert);
}
