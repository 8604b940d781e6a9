/*
 * Turns changes to message events into notification actions. As an Observer of message event
 * lists, it passes each event to a NotifyTimeOutFilter, whose doNotification calls
 * processNotification. processNotification shows a notification unless the message was read
 * elsewhere, its conversation is open and resumed, the stream has no unread messages, or
 * do-not-disturb is on. onEventsChanged cancels notifications for changed streams that are fully
 * read. The markMessagesRead methods move a stream's last-seen timestamp and save the stream, but
 * only when it has unread messages.
 */
package cz.dorvezo.softphone.message.handler;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.NotifyTimeOutFilter;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class MessageReceiver implements Observer<List<? extends MessageEvent>>  {
    private final static Log LOG = new Log(MessageReceiver.class);

    /**
     * Events go through this filter rather than straight to processNotification; the filter
     * decides when doNotification runs for each event.
     */
    private final NotifyTimeOutFilter mNotifyTimeOutFilter = new NotifyTimeOutFilter(new int[] {700, 10000, 30000}, 2) {
        @Override
        public void doNotification(Event event) {
            processNotification((MessageEvent) event);
        }
    };

    void onEventsChanged(ChangedStreams changedStreams) {
        // The keys are copied into an ArrayList because getEventStreams removes nulls from the
        // list it gets, and the fixed-size list from Arrays.asList rejects removal.
        updateMessageNotifications(new ArrayList<>(Arrays.asList(changedStreams.streamKeys)));
    }

    @Override
    public void onChanged(List<? extends MessageEvent> messageEvents) {
        messageEvents.stream().forEach(mNotifyTimeOutFilter::onIncomingNotification);
    }

    void processNotification(MessageEvent event) {
        // Do not notify about a message that was already read elsewhere.
        if (Types.toBool(event.transients.get("readElsewhere"), false)) {
            return;
        }
        // do not notify if the there is message detail activity for this notification
        MessageDetailActivity last = Activity.getLast(MessageDetailActivity.class);

        // Skips the notification when the most recent detail screen is resumed and shows this
        // event's stream.
        if(last != null
                && last.isActivityResumed()
                && last.getEventStream() != null
                && last.getEventStream().key.equals(event.getStream().key)) {
            return;
        }

        UnreadMessagesInfo unreadMessagesInfo = MessageUtil.getUnreadMessagesCount(event.getStreamKey());

        // Notifies only when the stream has at least one unread message and do-not-disturb is off
        // for the event's account.
        if(!unreadMessagesInfo.getUnreadMessageList().isEmpty()
                && !Instance.Registration.isDndActive(event.getAccountId())) {
            SoftphoneNotificationService notificationService
                    = Embryo.getService(SoftphoneNotificationService.class);

            notificationService.showMessageEventNotification(
                    event,
                    unreadMessagesInfo,
                    NotificationType.MessageGeneral);
        }
    }

    /**
     * Removes nulls from the given list in place, so the caller's list changes. Returns null
     * rather than an empty list when the query finds no stream.
     */
    private @Nullable List<EventStream> getEventStreams(List<String> streamKeys) {
        streamKeys.removeAll(Collections.singleton(null));
        StreamQuery query = new StreamQuery();
        query.withStreamKeys = streamKeys.toArray(new String[0]);
        StreamFetchResult result = Instance.Events.fetch(query);
        return result.streams.length > 0 ? Arrays.asList(result.streams) : null;
    }

    /**
     * Queries message events in the stream with direction mask 1 and a page limit of 1, and
     * returns true when the total count of matches is positive.
     */
    private boolean isIncomingMessageStream(String streamKey) {
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.directionMask = 1;
        EventPaging paging = new EventPaging();
        paging.limit = query.directionMask;
        query.streamKey = streamKey;

        return Instance.Events.fetch(query, paging).totalCount > 0;
    }

    /**
     * A stream's notification is cancelled only when the stream has no unread messages left and
     * isIncomingMessageStream finds a match. An empty key list, or no streams found, does nothing.
     */
    private void updateMessageNotifications(List<String> streamKeys) {
        if (streamKeys.isEmpty()) { 
            return;
        }
        List<EventStream> streams = getEventStreams(streamKeys);
        if (streams == null) {
            return;
        }
        SoftphoneNotificationService notificationService = Embryo.getService(SoftphoneNotificationService.class);
        for (EventStream stream : streams) {
            if (stream.getUnreadCount() != 0) {
                // There are still some unread messages in the stream
                continue;
            }
            if (!isIncomingMessageStream(stream.key)) {
                continue;
            }
            notificationService.cancelMessageNotification(stream.key);
        }
    }

    void clearMessageNotifications() {
        Embryo.getService(SoftphoneNotificationService.class)
                .cancelAllMessageNotifications();
    }

    /**
     * Uses the given timestamp as the last-seen time, or the current time when it is null. A
     * missing stream, or one with no unread messages, is left unchanged and not saved.
     */
    void markMessagesRead(String streamKey, Timestamp timestamp) {
        EventStream stream = EventStream.load(streamKey);

        if (stream == null) return;

        if (stream.getUnreadCount() > 0) {
            if (timestamp != null) {
                stream.setLastSeenTimestamp(timestamp);
            } else {
                stream.setLastSeenNow();
            }
            stream.save();
        }
    }

    /**
     * Works like the single-stream version but always marks streams read up to now; nulls are
     * first removed from the list passed in.
     */
    void markMessagesRead(List<String> streamKeys) {
        List<EventStream> streams = getEventStreams(streamKeys);
        if (streams == null) {
            return;
        }
        for (EventStream stream : streams) {
            if (stream.getUnreadCount() > 0) {
                stream.setLastSeenNow();
                stream.save();
            }
        }
    }

    public void markAllMessagesRead() {
        StreamQuery q = new StreamQuery();
        // Every stream except the legacy call history one is checked.
        q.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        StreamFetchResult sfr = Instance.Events.fetch(q);

        for (EventStream stream : sfr.streams) {
            if (stream.getUnreadCount() > 0) {
                stream.setLastSeenNow();
                stream.save();
            }
        }
    }
}
