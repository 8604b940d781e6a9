/*
 * Handles the broadcasts sent by notification actions, dispatching each by its action string to
 * the SDK. A call is located through the event id extra among the calls of the current
 * conferences. A message stream is loaded by its stream key, then marked seen and saved. A reply
 * is built from the RemoteInput text and posted as an outgoing message event. Notifications are
 * cancelled through SoftphoneNotificationService, either per stream or by the notification type
 * parcelled in the intent. The exit action asks ResetService to terminate.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;

/**
 * Carries out the actions of the notifications: decline an incoming call, hang up, mark messages
 * read, reply to a message, mark missed calls read and exit the application.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

    private static final String ACTION_DECLINE_INCOMING_CALL = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
    private static final String ACTION_HANG_UP_ONGOING_CALL = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";
    // the message actions end with the id of the notification type
    private static final String ACTION_MESSAGE_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
    private static final String ACTION_MESSAGE_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";
    private static final String ACTION_MISSED_CALL_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ";
    private static final String ACTION_EXIT_APP_REQUEST = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";

    /**
     * These are the extra holding the notification type to cancel, and the RemoteInput result key
     * under which the reply text arrives.
     */
    private static final String EXTRA_NOTIFICATION_ID = "cz.dorvezo.gui.EXTRA_NOTIFICATION_ID";
    private static final String EXTRA_MESSAGE_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast without an action is ignored, and nothing is logged.
        if (action == null) {
            return;
        }
        LOG.info("Notification action %s", action);
        if (action.equals(ACTION_DECLINE_INCOMING_CALL)) {
            // A missing id arrives as -1 and goes through the same search as any other id.
            final CallEvent call = findCall(intent.getLongExtra("eventId", -1));
            if (call != null) {
                // The reason marks the rejection as made by the user.
                Instance.Calls.rejectIncomingEverywhere(call, new Call.RejectReason("Declined from notification", Call.RejectReason.Type.User));
            }
        } else if (action.equals(ACTION_HANG_UP_ONGOING_CALL)) {
            hangUp(intent.getLongExtra("eventId", -1));
        } else if (action.startsWith(ACTION_MESSAGE_MARK_AS_READ)) {
            final ArrayList<String> streamKeys = intent.getStringArrayListExtra("streamKey");
            if (streamKeys != null) {
                for (String streamKey : streamKeys) {
                    markStreamRead(streamKey);
                    // Each stream's message notification is cancelled, even when the stream had
                    // nothing unread.
                    getNotificationService().cancelMessageNotification(streamKey);
                }
            }
        } else if (action.startsWith(ACTION_MESSAGE_REPLY)) {
            final String streamKey = intent.getStringExtra("streamKey");
            final Bundle results = RemoteInput.getResultsFromIntent(intent);
            final CharSequence text = results == null ? null : results.getCharSequence(EXTRA_MESSAGE_REPLY_TEXT);
            // A reply that is empty, or whitespace only, is not sent, and the stream is then not
            // marked read. The notification is cancelled either way.
            if (streamKey != null && text != null && !TextUtils.isEmpty(text.toString().trim())) {
                sendReply(streamKey, text.toString());
                markStreamRead(streamKey);
            }
            cancelNotification(intent);
        } else if (action.equals(ACTION_MISSED_CALL_MARK_AS_READ)) {
            // Missed calls are marked read through the legacy call history stream, the same way as
            // a message stream.
            markStreamRead(StreamQuery.legacyCallHistoryStreamKey());
            cancelNotification(intent);
        } else if (action.equals(ACTION_EXIT_APP_REQUEST)) {
            Embryo.getService(ResetService.class).terminate(ResetService.TerminationIntent.Exit.INSTANCE);
        }
    }

    private static SoftphoneNotificationService getNotificationService() {
        return Embryo.getService(SoftphoneNotificationService.class);
    }

    private static void cancelNotification(Intent intent) {
        // The type arrives as a parcelable extra. Without it, no notification is cancelled.
        final NotificationEmitter.Type type = intent.getParcelableExtra(EXTRA_NOTIFICATION_ID);
        if (type != null) {
            getNotificationService().cancelNotificationType(type);
        }
    }

    /**
     * @return the call of the id among the calls that are not closed yet, or null
     */
    private static CallEvent findCall(long eventId) {
        // Searches conference by conference and returns the first call whose event id matches.
        for (String conference : Instance.Calls.Conferences.list()) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                if (call.getEventId() == eventId) {
                    return call;
                }
            }
        }
        LOG.warning("No call of id %d", eventId);
        return null;
    }

    /**
     * Hangs up the call with its conference; all calls when there are several conferences.
     */
    private static void hangUp(long eventId) {
        final String reason = "Hang up from notification";
        // Example: with two conferences of two calls each, all four calls are hung up, whatever id
        // came in.
        if (Instance.Calls.Conferences.count() > 1) {
            for (String conference : Instance.Calls.Conferences.list()) {
                for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                    Instance.Calls.hangup(call, reason);
                }
            }
            return;
        }
        // With at most one conference, the found call selects the calls to hang up through
        // getCalls(call). An id that matches no call hangs up nothing.
        final CallEvent call = findCall(eventId);
        if (call != null) {
            for (CallEvent conferenceCall : Instance.Calls.Conferences.getCalls(call)) {
                Instance.Calls.hangup(conferenceCall, reason);
            }
        }
    }

    private static void markStreamRead(String streamKey) {
        final EventStream stream = EventStream.load(streamKey);
        // A stream with nothing unread is left untouched. Otherwise its last-seen time is set to
        // now and persisted with save.
        if (stream != null && stream.getUnreadCount() > 0) {
            stream.setLastSeenNow();
            stream.save();
        }
    }

    /**
     * Sends the text to the parties of the stream.
     */
    private static void sendReply(String streamKey, String text) {
        final EventStream stream = EventStream.load(streamKey);
        if (stream == null) {
            LOG.warning("No stream %s to reply to", streamKey);
            return;
        }
        final MessageEvent message = new MessageEvent();
        message.setStream(stream);
        // Every party whose isMe attribute is empty becomes a recipient. Parties with a non-empty
        // isMe value are left out.
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            final StreamParty party = stream.getStreamParty(i);
            if (TextUtils.isEmpty(party.getAttribute("isMe"))) {
                message.addRemoteUser(party.toRemoteUser());
            }
        }
        message.setDirection(Event.DIRECTION_OUTGOING);
        // onReceive trimmed the text only to check that it is not empty; the body that is sent is
        // trimmed here.
        message.setBody(text.trim());
        // A non-zero result from posting is only logged. The caller still marks the stream read.
        final int result = Instance.Events.post(message);
        if (result != 0) {
            LOG.warning("Failed to send the reply to %s: %d", streamKey, result);
        }
    }
}
