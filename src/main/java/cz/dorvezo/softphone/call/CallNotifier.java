/*
 * Reacts to new calls and call-state changes by opening the call activity or by posting, swapping
 * and cancelling notifications. Behaviour that depends on the Android release lives in a class
 * chain: Api23 is the base, Api28 overrides it and Api30 overrides Api28. One instance is chosen
 * per process when the class loads, and the public methods delegate incoming-call and state
 * handling to it. Missed-call notifications and cancellation by type go straight to the
 * SoftphoneNotificationService given to the constructor.
 */
package cz.dorvezo.softphone.call;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.permission.AppOpsManagerUtil;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ActivityList;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.overlay.BlankOverlayActivity;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.Types;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class CallNotifier {
    private static final Log LOG = new Log(CallNotifier.class);

    /**
     * SDK 30 or later gets Api30, 28 and 29 get Api28, and anything older gets Api23.
     */
    private static final Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? new Api30()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new Api28()
                : new Api23();

    private final SoftphoneNotificationService mNotificationHandler;

    public CallNotifier(SoftphoneNotificationService notificationHandler) {
        mNotificationHandler = notificationHandler;
    }

    /**
     * Outgoing calls always open the call activity, incoming ones go through API, and other
     * directions do nothing.
     */
    public void onNewCall(CallEvent callEvent) {
        final Application context = Embryo.getApplicationCtx();
        switch (callEvent.getDirection()) {
            case Event.DIRECTION_OUTGOING:
                // Open the activity for outgoing call.
                CallActivity.startCallActivity(context);
                break;
            case Event.DIRECTION_INCOMING:
                // Open the activity or show notification for incoming call.
                if (Types.toBool(callEvent.transients.get("notifyUser"), true)) {
                    API.onNewIncomingCall(context, callEvent);
                }
                break;
        }
    }

    public void notifyMissedCalls(CallEvent[] callEvents) {
        List<CallEvent> callEventList = Arrays.asList(callEvents);
        mNotificationHandler.showMissedCallsNotification(AndroidUtil.getContext(), callEventList);
    }

    public void notifyCallState(CallEvent ce, Call.State state) {
        API.notifyCallState(ce, state);
    }

    public void cancelNotification(NotificationEmitter.Type type){
        mNotificationHandler.cancelNotificationType(type);
    }

    /**
     * Adds a blank overlay activity ahead of the normal handling and treats an app that shows only
     * that overlay as backgrounded.
     */
    private static class Api30 extends Api28 {
        @Override
        public void onNewIncomingCall(Context context, CallEvent callEvent) {
            // The overlay starts when system-managed call integration is on, or when call
            // integration is on, the record-audio app op is not allowed and the keyguard is not
            // locked.
            if (AndroidUtil.isSystemManagedCallIntegrationEnabled() || (AndroidUtil.isCallIntegrationEnabled()
                    && AppOpsManagerUtil.checkOpNoThrow(context, AppOpsManager.OPSTR_RECORD_AUDIO) != AppOpsManagerUtil.OpMode.Allowed
                    && !ContextCompat.getSystemService(context, KeyguardManager.class).isKeyguardLocked())) {
                BlankOverlayActivity.start(context);
            }
            super.onNewIncomingCall(context, callEvent);
        }

        @Override
        public boolean isAppInBackground() {
            if (super.isAppInBackground()) return true;

            ActivityList activityList = Activity.getActivityList().get();
            // allMatch is also true for an empty stream, so an app with no tracked activities, or
            // only BlankOverlayActivity instances, counts as in the background.
            return Stream.concat(activityList.getActive().stream(), activityList.getInactive().stream())
                    .allMatch(BlankOverlayActivity.class::isInstance);
        }
    }

    private static class Api28 extends Api23 {
        @Override
        public boolean shouldShowCallScreen() {
            // In the foreground only the base check applies; in the background CallUtil must also
            // allow the call screen.
            return super.shouldShowCallScreen() && (!isAppInBackground() || CallUtil.shouldShowCallScreen());
        }

        @Override
        public boolean shouldShowRingingCallNotification() {
            // Posted only in the background, when neither the system call UI nor the app call
            // screen will show the call.
            return isAppInBackground()
                    && !Embryo.getService(PhoneAccountService.class).shouldUseSystemCallUI()
                    && !shouldShowCallScreen();
        }
    }

    private static class Api23 {
        /**
         * Base behaviour leaves the call to the system call UI when that UI is used, and otherwise
         * opens the app call screen if allowed.
         */
        public void onNewIncomingCall(Context context, CallEvent callEvent) {
            if (Embryo.getService(PhoneAccountService.class).shouldUseSystemCallUI()) {
                /* The system call UI should be shown automatically, no action needed. */
                LOG.debug("Not showing app call UI, system call UI should appear automatically.");
                return;
            }
            if (shouldShowCallScreen()) {
                CallActivity.startCallActivity(context);
            }
        }

        public void notifyCallState(CallEvent ce, Call.State state) {
            // The nested classes are static and hold no handler, so the notification service is
            // fetched from Embryo.
            SoftphoneNotificationService notification = Embryo.getService(SoftphoneNotificationService.class);
            switch (state) {
                case IncomingRinging:
                    // Below API 28 shouldShowRingingCallNotification is always false, so a ringing
                    // call gets the in-progress notification instead.
                    if (shouldShowRingingCallNotification()) {
                        notification.showRingingCallNotification(ce);
                    } else {
                        notification.showCallInProgressNotification(ce, state);
                    }
                    break;

                case Established:
                    // Once established, the incoming notification is replaced by the in-progress
                    // one.
                    notification.cancelNotificationType(NotificationType.CallIncoming);
                    notification.showCallInProgressNotification(ce, state);
                    break;

                case IncomingAnsweredElsewhere:
                    notification.cancelNotificationType(NotificationType.CallIncoming);
                    notification.showCallAnsweredElseWhereNotification(ce);
                    break;

                default:
                    // A terminal state cancels all three call notification types; other unlisted
                    // states refresh the in-progress notification.
                    if (state.isTerminal()) {
                        notification.cancelNotificationType(NotificationType.CallInProgress);
                        notification.cancelNotificationType(NotificationType.CallIncoming);
                        notification.cancelNotificationType(NotificationType.CallIncomingAnsweredElsewhere);
                    } else {
                        notification.showCallInProgressNotification(ce, state);
                    }
            }
        }

        public boolean shouldShowCallScreen() {
            return !Embryo.getService(PhoneAccountService.class).shouldUseSystemCallUI();
        }

        protected boolean isAppInBackground() {
            return Utils.isAppInBackground();
        }

        /**
         * The base always returns false; Api28 overrides it.
         */
        public boolean shouldShowRingingCallNotification() {
            return false;
        }
    }
}
