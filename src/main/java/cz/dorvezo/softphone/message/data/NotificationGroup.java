/*
 * Holds the data for one grouped message notification: an inbox style, title, text, stream key and
 * stream party, plus a counter of how many notifications the group has gathered. The counter is
 * the only value that changes after construction.
 */
package cz.dorvezo.softphone.message.data;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.libsoftphone.event.StreamParty;

public class NotificationGroup {
    private final NotificationCompat.InboxStyle mStyle;
    private final String mTitle;
    private final String mText;
    private final String mStreamKey;
    private int mCount;
    private final StreamParty mStreamParty;

    public NotificationGroup(NotificationCompat.InboxStyle style,
                             String title,
                             String text,
                             String streamKey,
                             StreamParty streamParty) {
        mStyle = style;
        mTitle = title;
        mText = text;
        mStreamKey = streamKey;
        // A group is created for its first notification, so counting starts at 1, and
        // incrementCount adds one for each further notification.
        mCount = 1;
        mStreamParty = streamParty;
    }

    public void incrementCount() {
        ++mCount;
    }

    public NotificationCompat.InboxStyle getStyle() {
        return mStyle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getStreamKey() {
        return mStreamKey;
    }

    public int getCount() {
        return mCount;
    }

    public StreamParty getStreamParty() {
        return mStreamParty;
    }
}
