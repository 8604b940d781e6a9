package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Types;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.util.AccountUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the messages and their conversations.
 */
public final class MessageUtil {
    /** what {@link #getMessageStatus} tells of a message */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_DELIVERED = 3;
    public static final int STATUS_READ = 4;
    public static final int STATUS_FAILED = 5;

    /** the account setting that turns messaging off ("0") */
    private static final String ALLOW_MESSAGE = "allowMessage";
    /** the account setting with the address of the page that activates messaging */
    private static final String ACTIVATION_URL = "messagingActivationUrl";
    /** the private setting that records the activation of messaging, by account */
    private static final String ACTIVATED_HIVE = "messagingActivated";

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
        // Needs at least one remote user on the message.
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
        // White space is collapsed and trimmed, and null becomes "". A 150-character text becomes
        // its first 100 characters plus "…", 101 in all.
        final String line = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        return line.length() <= ABBREVIATED_LENGTH ? line : line.substring(0, ABBREVIATED_LENGTH) + "\u2026";
    }

    /**
     * @param streamKey the conversation whose unread messages come first
     * @return the unread incoming messages of all conversations, each conversation's oldest first
     */
    public static UnreadMessagesInfo getUnreadMessagesCount(String streamKey) {
        final StreamQuery streamQuery = new StreamQuery();
        // The legacy call history is not a conversation and is left out.
        streamQuery.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        final List<EventStream> streams = new ArrayList<>();
        for (EventStream stream : Instance.Events.fetch(streamQuery).streams) {
            // The given stream moves to the front. A null or unknown key leaves the fetch order
            // unchanged.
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
            // Only as many incoming messages as the stream counts unread are fetched, and those
            // are taken as the unread ones.
            paging.limit = unreadCount;
            final List<MessageEvent> newest = new ArrayList<>();
            for (Event event : Instance.Events.fetch(query, paging).events) {
                newest.add((MessageEvent) event);
            }
            // Reversed so each conversation's messages run oldest first.
            Collections.reverse(newest);
            unread.addAll(newest);
        }
        return new UnreadMessagesInfo(unread);
    }

    /**
     * @return whether media can be sent in messages: some enabled account allows uploading them
     * (its setting {@code mmmsgMaxUploadSizeInKilobytes} is above zero)
     */
    public static boolean isMediaMessagingSupported() {
        for (int index : Instance.Registration.getEnabledAccountIndexes()) {
            final String maxUpload = Instance.Registration.getAccount(index).getString("mmmsgMaxUploadSizeInKilobytes");
            // Surrounding spaces are allowed. "0", "-5", "abc" and a missing value do not count; "
            // 512 " does.
            if (!TextUtils.isEmpty(maxUpload) && TextUtils.isDigitsOnly(maxUpload.trim()) && Integer.parseInt(maxUpload.trim()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the messages tab shows: some enabled account may send messages (its setting
     * {@code allowMessage} is not off)
     */
    public static boolean shouldShowSmsTab() {
        for (int index : Instance.Registration.getEnabledAccountIndexes()) {
            // Only a value that Types.toBool turns into Boolean.FALSE rules an account out.
            if (!Boolean.FALSE.equals(Types.toBool(Instance.Registration.getAccount(index).getString("allowMessage")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells which account the user picked.
     */
    public interface OnAccountSelectedListener {
        void onAccountSelected(String accountId);
    }

    /**
     * @return the enabled accounts that may send messages: their setting allowMessage is not "0"
     */
    public static String[] getAccountIdsReadyForMessaging() {
        final List<String> ids = new ArrayList<>();
        for (int index : Instance.Registration.getEnabledAccountIndexes()) {
            // Only the exact value "0" rules an account out; a missing setting counts as allowed.
            if (!"0".equals(Instance.Registration.getAccount(index).getString(ALLOW_MESSAGE))) {
                ids.add(Instance.Registration.getAccountId(index));
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * @return the default account when it may send messages, else the first that may, else null
     */
    @Nullable
    public static String getDefaultMessagingAccountId() {
        final List<String> ready = Arrays.asList(getAccountIdsReadyForMessaging());
        final String defaultId = Instance.Registration.getDefaultAccountId();
        // A null default account id is never in the list, so the first ready account is used.
        if (ready.contains(defaultId)) {
            return defaultId;
        }
        return ready.isEmpty() ? null : ready.get(0);
    }

    /**
     * @param onCancel called when the user picks none, may be null
     * @return a dialog listing the accounts that may send messages; the picked one goes to the listener
     */
    public static Dialog getMessagingAccountSelectionDialog(OnAccountSelectedListener listener, Activity activity, LayoutInflater inflater,
                                                            @Nullable DialogInterface.OnCancelListener onCancel) {
        final String[] accountIds = getAccountIdsReadyForMessaging();
        final String[] titles = new String[accountIds.length];
        for (int i = 0; i < accountIds.length; i++) {
            // An account with no name is listed by its id.
            titles[i] = AccountUtil.getAccountName(accountIds[i]).orElse(accountIds[i]);
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.select_messaging_account)
                .setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, titles),
                        (dialog, which) -> listener.onAccountSelected(accountIds[which]))
                .setOnCancelListener(onCancel)
                .create();
    }

    /**
     * @return the page that activates messaging for the default account, or null when it needs none or was activated
     */
    @Nullable
    public static String getActivationPageUrl() {
        final String accountId = Instance.Registration.getDefaultAccountId();
        // "1" is the mark written by startActivationAgent. With no default account there is
        // nothing to activate.
        if (accountId == null || "1".equals(Instance.Settings.getPrivateValue(ACTIVATED_HIVE, accountId))) {
            return null;
        }
        final String url = Instance.Registration.getDefaultAccount().getString(ACTIVATION_URL);
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * The activation page reported success: messaging of the default account counts as activated and the
     * accounts register again to take it up.
     */
    public static void startActivationAgent() {
        final String accountId = Instance.Registration.getDefaultAccountId();
        if (accountId == null) {
            return;
        }
        Instance.Settings.setPrivateValue(ACTIVATED_HIVE, accountId, "1");
        // Every account registers again, not only the default one.
        Instance.Registration.updateAll();
    }

    public static boolean isGroup(EventStream stream) {
        return stream.isGroupStream();
    }

    /**
     * @return the text of the message; for a message of attachments only, what its first attachment is
     */
    public static String getMessageText(MessageEvent event) {
        // With no attachments the body returns as it is, even when it is empty or null.
        if (!TextUtils.isEmpty(event.getBody()) || event.getAttachmentCount() == 0) {
            return event.getBody();
        }
        // Only the first attachment's type counts; a type that is not image, video or audio reads
        // as a file.
        final String type = event.getAttachmentAt(0).getContentType();
        final int label;
        switch (cz.dorvezo.libsoftphone.internal.MediaType.fromMimeType(type)) {
            case IMAGE:
                label = R.string.message_attachment_image;
                break;
            case VIDEO:
                label = R.string.message_attachment_video;
                break;
            case AUDIO:
                label = R.string.message_attachment_audio;
                break;
            default:
                label = R.string.message_attachment_file;
        }
        return AndroidUtil.getResources().getString(label);
    }

    /**
     * @return whether the message is incoming and came after its stream was last seen
     */
    public static boolean isMessageUnread(@Nullable MessageEvent event) {
        if (event == null || event.getDirection() != Event.DIRECTION_INCOMING || event.getStream() == null) {
            return false;
        }
        final int unreadCount = event.getStream().getUnreadCount();
        if (unreadCount == 0) {
            return false;
        }
        final EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.streamKey = event.getStreamKey();
        query.directionMask = Event.DIRECTION_INCOMING;
        final EventPaging paging = new EventPaging();
        // A message is unread when it is among the unreadCount latest incoming messages of its
        // stream.
        paging.limit = unreadCount;
        for (Event unread : Instance.Events.fetch(query, paging).events) {
            if (unread.getEventId() == event.getEventId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return one of the STATUS_ values: an outgoing message is sending, failed, sent, or delivered to (read by)
     * all its remote users
     */
    public static int getMessageStatus(MessageEvent event) {
        if (event.getDirection() != Event.DIRECTION_OUTGOING) {
            return STATUS_NONE;
        }
        switch (event.getResult()) {
            case MessageEvent.RESULT_SENDING:
                return STATUS_SENDING;
            case MessageEvent.RESULT_FAILED:
                return STATUS_FAILED;
            case MessageEvent.RESULT_SENT:
                break;
            default:
                return STATUS_NONE;
        }
        // With no remote users, both flags start false and the result is STATUS_SENT. With three
        // users, two read and one delivered, it is STATUS_DELIVERED.
        boolean allRead = event.getRemoteUserCount() > 0;
        boolean allDelivered = allRead;
        for (int i = 0; i < event.getRemoteUserCount(); i++) {
            final int delivery = event.getRemoteUser(i).getDeliveryStatus();
            allRead &= delivery == RemoteUser.DELIVERY_READ;
            allDelivered &= delivery == RemoteUser.DELIVERY_READ || delivery == RemoteUser.DELIVERY_DELIVERED;
        }
        return allRead ? STATUS_READ : allDelivered ? STATUS_DELIVERED : STATUS_SENT;
    }

    /**
     * Shows the icon of the status: read in the read colour, the others in the unread colour; none for STATUS_NONE.
     */
    public static void setMessageStatusIcon(ImageView view, int status, int unreadColor, int readColor) {
        final int icon;
        switch (status) {
            case STATUS_SENDING:
                icon = R.drawable.ic_message_sending;
                break;
            case STATUS_SENT:
                icon = R.drawable.ic_done_black_18px;
                break;
            case STATUS_DELIVERED:
            case STATUS_READ:
                icon = R.drawable.ic_done_all_black_18px;
                break;
            case STATUS_FAILED:
                icon = R.drawable.ic_message_failed;
                break;
            default:
                // Hidden here and made visible again below, because the view may be reused for a
                // message with a status.
                view.setVisibility(View.GONE);
                return;
        }
        // mutate() keeps the tint off the drawable state that other users of the same icon share.
        final Drawable drawable = DrawableCompat.wrap(AndroidUtil.getDrawable(icon).mutate());
        DrawableCompat.setTint(drawable, status == STATUS_READ ? readColor : unreadColor);
        view.setImageDrawable(drawable);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * @return the message of the id, or null when there is none
     */
    @Nullable
    public static MessageEvent getMessageEventById(long eventId) {
        final EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.eventIds = new Long[]{eventId};
        final EventFetchResult result = Instance.Events.fetch(query);
        // Only the first match is used.
        return result.events.length == 0 ? null : (MessageEvent) result.events[0];
    }

    /**
     * @param postResult what posting a message returned, not 0
     * @return why the message was not sent
     */
    public static String getMessageForPostResult(int postResult) {
        return AndroidUtil.getResources().getString(R.string.message_not_sent, postResult);
    }

    /**
     * @return whether the change touched the stream
     */
    public static boolean isStreamChanged(ChangedStreams streams, @Nullable EventStream stream) {
        if (stream == null) {
            return false;
        }
        // When many streams changed, no keys are listed and every stream counts as touched.
        if (streams.many) {
            return true;
        }
        return streams.streamKeys != null && Arrays.asList(streams.streamKeys).contains(stream.key)
                || streams.streamKeyChanges != null && streams.streamKeyChanges.containsKey(stream.key);
    }

    /**
     * @return the stream of the party of a one-party stream once matched with the contacts (the stream itself
     * when that is the same)
     */
    public static EventStream matchStream(EventStream stream) {
        final List<StreamParty> parties = new ArrayList<>();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            final StreamParty party = stream.getStreamParty(i);
            if (!party.hasAttribute("isMe")) {
                parties.add(party.match(null));
            }
        }
        // A stream with no party other than the user stays as it is.
        return parties.isEmpty() ? stream : Instance.Events.getStream(parties.toArray(new StreamParty[0]));
    }
}
