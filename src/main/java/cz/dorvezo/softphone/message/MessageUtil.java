package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the messages and their conversations.
 */
public final class MessageUtil {
    /** the longest text of a message in a notification */
    private static final int ABBREVIATED_LENGTH = 100;

    private MessageUtil() {
    }

    /**
     * @return the name of the other party of the call, else its address
     */
    public static String getEventAddress(CallEvent callEvent) {
        final RemoteUser user = callEvent.getRemoteUser();
        if (user == null) {
            return "";
        }
        return TextUtils.isEmpty(user.getDisplayName()) ? user.getTransportUri() : user.getDisplayName();
    }

    /**
     * @return the names (else addresses) of the other parties of the conversation
     */
    public static String getChatName(EventStream stream) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            final StreamParty party = stream.getStreamParty(i);
            if (!party.hasAttribute("isMe")) {
                names.add(TextUtils.isEmpty(party.displayName) ? party.getCurrentTransportUri() : party.displayName);
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * @param withSender whether the text starts with who sent it
     * @return the text of the message, shortened for a notification
     */
    public static String getAbbreviatedMessage(MessageEvent messageEvent, boolean withSender) {
        final String text = abbreviate(messageEvent.getBody());
        if (!withSender) {
            return text;
        }
        final RemoteUser sender = messageEvent.getRemoteUser(0);
        return getAbbreviatedMessage(TextUtils.isEmpty(sender.getDisplayName()) ? sender.getTransportUri() : sender.getDisplayName(), text);
    }

    /**
     * @return "sender: text", the text shortened for a notification
     */
    public static String getAbbreviatedMessage(String sender, String text) {
        return sender + ": " + abbreviate(text);
    }

    private static String abbreviate(String text) {
        final String line = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        return line.length() <= ABBREVIATED_LENGTH ? line : line.substring(0, ABBREVIATED_LENGTH) + "\u2026";
    }

    /**
     * @param streamKey the conversation whose unread messages come first
     * @return the unread incoming messages of all conversations, each conversation's oldest first
     */
    public static UnreadMessagesInfo getUnreadMessagesCount(String streamKey) {
        final StreamQuery streamQuery = new StreamQuery();
        streamQuery.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        final List<EventStream> streams = new ArrayList<>();
        for (EventStream stream : Instance.Events.fetch(streamQuery).streams) {
            if (stream.key.equals(streamKey)) {
                streams.add(0, stream);
            } else {
                streams.add(stream);
            }
        }
        final List<MessageEvent> unread = new ArrayList<>();
        for (EventStream stream : streams) {
            final int unreadCount = stream.getUnreadCount();
            if (unreadCount == 0) {
                continue;
            }
            final EventQuery query = new EventQuery();
            query.eventType = MessageEvent.class;
            query.streamKey = stream.key;
            query.directionMask = Event.DIRECTION_INCOMING;
            final EventPaging paging = new EventPaging();
            paging.limit = unreadCount;
            final List<MessageEvent> newest = new ArrayList<>();
            for (Event event : Instance.Events.fetch(query, paging).events) {
                newest.add((MessageEvent) event);
            }
            Collections.reverse(newest);
            unread.addAll(newest);
        }
        return new UnreadMessagesInfo(unread);
    }
}
