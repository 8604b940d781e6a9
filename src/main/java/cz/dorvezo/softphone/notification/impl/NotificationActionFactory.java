/*
 * Builds notification action buttons and PendingIntents for incoming calls, ongoing calls,
 * messages and missed calls. Answer actions open CallActivity. Most other actions are broadcasts
 * to NotificationBroadcastReceiver, carrying an action string and a Bundle of extras. Android
 * treats two PendingIntents as the same when their action, component and request code match,
 * ignoring extras, and FLAG_UPDATE_CURRENT then overwrites the older extras. Each method therefore
 * picks a request code, or appends a suffix to the action, so that unrelated actions do not
 * replace one another.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.DigestKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class NotificationActionFactory {

    /**
     * Extras key placed on each action, with one of the three values below, to tag what kind of
     * action it is.
     */
    static final String ACTION_TYPE_EXTRA = "action_type";
    static final String ACTION_MARK_READ = "mark_read";
    static final String ACTION_REPLY = "reply";
    static final String ACTION_VIEW = "view";

    private NotificationActionFactory() {
    }

    public static NotificationCompat.Action createDismissAction(Context context, long eventId) {
        // createBroadcastWithAction derives the request code from the event ID, so dismiss actions
        // for two different incoming calls do not overwrite each other's extras.
        PendingIntent piDismiss = createBroadcastWithAction(context, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", eventId);

        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getResources().getString(R.string.dismiss), piDismiss);
    }

    public static NotificationCompat.Action createAnswerAction(Context context, long eventId) {
        // The request code comes from the serialized intent. The video and non-video answer
        // intents for one event therefore differ, while identical intents share a single
        // PendingIntent.
        PendingIntent piAnswer = createPendingIntent(context, CallActivity.getIntentForAnswerCall(context, eventId, false));

        return new NotificationCompat.Action(R.drawable.ic_call_black_24dp, AndroidUtil.getResources().getString(R.string.answer_call), piAnswer);
    }

    public static NotificationCompat.Action createAnswerVideoAction(Context context, long eventId) {
        PendingIntent piAnswer = createPendingIntent(context, CallActivity.getIntentForAnswerCall(context, eventId, true));

        return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp, AndroidUtil.getResources().getString(R.string.lbl_answer_video_short), piAnswer);
    }

    public static NotificationCompat.Action createAnswerNoVideoAction(Context context, long eventId) {
        PendingIntent piAnswer = createPendingIntent(context, CallActivity.getIntentForAnswerCall(context, eventId, false));

        return new NotificationCompat.Action(R.drawable.ic_videocam_off_black, AndroidUtil.getResources().getString(R.string.lbl_answer_audio_short), piAnswer);
    }


    public static NotificationCompat.Action createHangupAction(Context context, long eventId) {
        PendingIntent piHangUp = createBroadcastWithAction(context, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", eventId);
        // With more than one conference active, the button is labelled "hang up all" instead of
        // "hang up".
        String actionText = AndroidUtil.getResources().getString(Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, actionText, piHangUp);
    }

    public static NotificationCompat.Action createMarkReadAction(Context context, ArrayList<String> streamKeys, NotificationEmitter.Type notificationType) {
        // The type ID is appended to the action, giving for example "...MARK_AS_READ100" for type
        // 100. Since the request code is always 0, this suffix is what separates different types.
        // A second call for the same type replaces the stream keys held by the first.
        String actionName = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ" + notificationType.getId();
        Intent markAsRead = new Intent(actionName, null, context, NotificationBroadcastReceiver.class);
        Bundle streamKeysBundle = new Bundle();
        streamKeysBundle.putStringArrayList("streamKey", streamKeys);
        markAsRead.putExtras(streamKeysBundle);

        // Marked immutable because the system adds nothing to a mark-as-read broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, markAsRead, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bundle actionBundle = new Bundle();
        actionBundle.putString(NotificationActionFactory.ACTION_TYPE_EXTRA, NotificationActionFactory.ACTION_MARK_READ);
        return new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp, AndroidUtil.getResources().getString(R.string.mark_as_read), pendingIntent)
                .addExtras(actionBundle)
                .build();
    }

    public static NotificationCompat.Action createReplyAction(Context context, Intent intent, String streamKey, NotificationEmitter.Type notificationType) {
        RemoteInput remoteInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
                .setLabel(AndroidUtil.getResources().getString(R.string.reply))
                .build();

        //Magic wormhole to communicate with BroadcastReceiver
        String actionName = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY" + notificationType.getId();
        Intent messageReplyIntent = new Intent(actionName, null, context, NotificationBroadcastReceiver.class);
        Bundle streamKeyBundle = new Bundle();
        streamKeyBundle.putString("streamKey", streamKey);
        // The type itself is parcelled so the receiver can restore it through the type's CREATOR.
        streamKeyBundle.putParcelable("cz.dorvezo.gui.EXTRA_NOTIFICATION_ID", notificationType);
        messageReplyIntent.putExtras(streamKeyBundle);

        Bundle actionBundle = new Bundle();
        actionBundle.putString(NotificationActionFactory.ACTION_TYPE_EXTRA, NotificationActionFactory.ACTION_REPLY);

        // This intent must be mutable so the system can insert the typed RemoteInput text when the
        // broadcast is sent.
        return new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp, AndroidUtil.getResources().getString(R.string.reply),
                PendingIntent.getBroadcast(context, 0, messageReplyIntent,
                        PendingIntentNotificationCompat.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT))
                .addRemoteInput(remoteInput)
                .addExtras(actionBundle)
                .build();
    }

    public static NotificationCompat.Action createMessageViewAction(Intent chatIntent) {
        Bundle actionBundle = new Bundle();
        actionBundle.putString(NotificationActionFactory.ACTION_TYPE_EXTRA, NotificationActionFactory.ACTION_VIEW);

        // Uses the application context and request code 0. FLAG_ONE_SHOT means the PendingIntent
        // can be sent only once.
        return new NotificationCompat.Action.Builder(R.drawable.ic_view_stream_white_24dp, AndroidUtil.getResources().getString(R.string.view),
                PendingIntent.getActivity(AndroidUtil.getContext(), 0, chatIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                .addExtras(actionBundle)
                .build();
    }

    public static NotificationCompat.Action createReadMissedCallAction(Context context, String label, String accountId,
                                                                       NotificationEmitter.Type notificationType,
                                                                       NotificationActionsDispatcherActivity.ActionIntent actionIntent) {
        // Hashes the concatenation of type ID, label and action into a request code. For example,
        // type 200, label "A" and action "B" digest "200AB". Distinct labels or actions on the
        // same type therefore get separate dispatcher PendingIntents.
        int intentId = Optional.of(new StringBuilder())
                .map(builder -> {
                    builder.append(notificationType.getId());
                    builder.append(label);
                    builder.append(actionIntent.getIntent().getAction());
                    return DigestKt.digestSHA1ToInt(builder.toString());
                }).get();
        Bundle markAsReadExtra = new Bundle();
        markAsReadExtra.putString("cz.dorvezo.gui.EXTRA_ACCOUNT_ID", accountId);
        // The mark-as-read broadcast is placed first in the list, ahead of the caller's action
        // intent.
        List<NotificationActionsDispatcherActivity.ActionIntent> actionIntents = new ArrayList<>();
        actionIntents.add(new NotificationActionsDispatcherActivity.ActionIntent.BroadcastIntent(createBroadcastIntent(context, notificationType, "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ", markAsReadExtra)));
        actionIntents.add(actionIntent);
        PendingIntent dispatcherPendingIntent = NotificationActionsDispatcherActivity.Companion.createIntent(intentId, context, actionIntents);
        // The action is built with no icon; only the label is shown.
        return new NotificationCompat.Action.Builder(null, label, dispatcherPendingIntent).build();
    }

    public static PendingIntent createReadMissedCallIntent(Context context, String accountId, NotificationEmitter.Type notificationType) {
        Bundle accountIdExtra = new Bundle();
        accountIdExtra.putString("cz.dorvezo.gui.EXTRA_ACCOUNT_ID", accountId);
        // Uses the type ID as the request code, so there is one PendingIntent per missed-call
        // type. FLAG_UPDATE_CURRENT refreshes its account ID on each call.
        return PendingIntent.getBroadcast(context, notificationType.getId(), createBroadcastIntent(context, notificationType, "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ", accountIdExtra), PendingIntentNotificationCompat.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationCompat.Action createDoNotShowDndNotificationAction(Intent messageReplyIntent) {
        return new NotificationCompat.Action(R.drawable.ic_info_24dp,
                AndroidUtil.getResources().getString(R.string.do_not_show_again), PendingIntent.getBroadcast(AndroidUtil.getContext(), 0, messageReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private static Intent createBroadcastIntent(Context context, NotificationEmitter.Type notificationType, String action, Bundle extras) {
        Intent notifyIntent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("cz.dorvezo.gui.EXTRA_NOTIFICATION_ID", notificationType);
        // Extras may be null. Because they are merged after the type, an extras entry with the
        // same key would replace it.
        if (extras != null) {
            bundle.putAll(extras);
        }
        notifyIntent.putExtras(bundle);
        return notifyIntent;
    }

    private static PendingIntent createBroadcastWithAction(Context context, String action, long eventId) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        Bundle eventIdBundle = new Bundle();
        eventIdBundle.putLong("eventId", eventId);
        intent.putExtras(eventIdBundle);
        // Long.hashCode folds the 64-bit ID into an int as (int)(v ^ (v >>> 32)); for example,
        // eventId 5 gives request code 5.
        return PendingIntent.getBroadcast(context, Long.hashCode(eventId), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createPendingIntent(Context context, Intent intent) {
        // The serialized bytes are digested into an int request code, so the code changes whenever
        // any part of the intent changes.
        byte[] serializedIntent = PendingIntentNotificationCompat.serializeIntent(intent);
        return PendingIntent.getActivity(context, DigestKt.digestSHA1ToInt(serializedIntent), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


}
