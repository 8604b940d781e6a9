/*
 * Wraps an optional message event together with its required event stream for display. When the
 * event is null, each event-based getter falls back: the counts, direction and result give 0, the
 * event id gives -1, the remote user gives null, the text gives a placeholder string resource, the
 * content type gives an empty string, and the timestamp comes from the stream's last event. The
 * unread flag is worked out once, in the constructor.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.message.MessageUtil;

import java.util.Date;

/**
 * Item view model wrapping a message event and its stream.
 */
public class MessageItem {
    /**
     * A snapshot of the read status taken when the item is built; isUnread returns it unchanged
     * afterwards.
     */
    private boolean mUnread = false;
    @Nullable
    private final MessageEvent mMessageEvent;
    private final @NonNull EventStream mEventStream;

    public MessageItem(
            @Nullable MessageEvent messageEvent,
            @NonNull EventStream eventStream) {
        mMessageEvent = messageEvent;
        mEventStream = eventStream;
        setMessageReadStatus();
    }

    private void setMessageReadStatus() {
        mUnread = MessageUtil.isMessageUnread(mMessageEvent);
    }

    public String getStreamKey() {
        return mEventStream.key;
    }

    public int getRemoteUserCount() {
        return mMessageEvent != null ? mMessageEvent.getRemoteUserCount() : 0;
    }
    /**
     * Returns only the first remote user.
     */
    public RemoteUser getRemoteUser() {
        return mMessageEvent != null ? mMessageEvent.getRemoteUser(0) : null;
    }
    public String getText() {
        return mMessageEvent != null
                ? MessageUtil.getMessageText(mMessageEvent)
                : AndroidUtil.getResources()
                .getString(R.string.lbl_no_evnets);
    }
    public Timestamp getTimestamp(){
        return mMessageEvent != null ? mMessageEvent.getTimestamp() : mEventStream.getLastEventTimestamp();
    }
    /**
     * Shares the fallback in getTimestamp, so an item without an event takes its date from the
     * stream's last event.
     */
    public Date getDate(){
        return getTimestamp().toDate();
    }
    public String getContentType(){
        // Gives the content type of the first attachment only, and is empty when there is no event
        // or no attachment.
        return mMessageEvent != null && mMessageEvent.getAttachmentCount() > 0
                ? mMessageEvent.getAttachmentAt(0).getContentType()
                : "";
    }
    public int getDirection(){
        return mMessageEvent != null ? mMessageEvent.getDirection() : 0;
    }
    public long getEventId() {
        return mMessageEvent != null ? mMessageEvent.getEventId() : -1;
    }
    public int getResult(){
        return mMessageEvent != null ? mMessageEvent.getResult() : 0;
    }
    public int getAttachmentCount() {
        return mMessageEvent != null ? mMessageEvent.getAttachmentCount() : 0;
    }
    public MessageEvent getMessageEvent() {
        return mMessageEvent;
    }
    public @NonNull EventStream getEventStream() {
        return mEventStream;
    }

    public boolean isUnread(){
        return mUnread;
    }
    /**
     * True only for an event that exists, is not incoming, has result 0, and belongs to a stream
     * that MessageUtil does not treat as a group.
     */
    public boolean isDraft() {
        return getMessageEvent() != null
                && getDirection() != Event.DIRECTION_INCOMING
                && getResult() == 0
                && !MessageUtil.isGroup(getEventStream());
    }

}
