/*
 * Keeps the arguments of a message notification while ImageLoader loads the party's bitmap, then
 * hands them all, plus the bitmap, to CommonNotificationServiceImpl in one call. It carries more
 * than the call variant: the stream key, an inbox style, the message count, a sound URI, a
 * priority, group parameters and a tag. All fields are final and are set only by the constructor,
 * so the values are those captured when the load was requested.
 */
package cz.dorvezo.softphone.notification.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.ArrayList;

public final class CommonNotificationServiceImplLambda8 implements ImageLoader.BitmapLoadListener {
    public final CommonNotificationServiceImpl mService;
    public final String mStreamKey;
    public final StreamParty mParty;
    public final String mTitle;
    public final NotificationIntentFactory.Intents mIntents;
    public final String mText;
    public final String mSubText;
    /**
     * The InboxStyle is held by reference, not copied, so lines added to it after this object is
     * created will appear in the final notification.
     */
    public final NotificationCompat.InboxStyle mInboxStyle;
    public final ArrayList mActions;
    /**
     * Forwarded as-is; this class does no counting of its own.
     */
    public final int mMessageCount;
    public final Uri mSoundUri;
    public final NotificationEmitter.Type mType;
    public final int mColor;
    public final int mIconRes;
    public final String mChannelId;
    public final int mPriority;
    public final NotificationFactory.GroupParams mGroupParams;
    /**
     * Kept separately from mStreamKey; both are forwarded in their own argument positions.
     */
    public final String mTag;

    public CommonNotificationServiceImplLambda8(CommonNotificationServiceImpl service, String streamKey,
            StreamParty party, String title, NotificationIntentFactory.Intents intents, String text, String subText,
            NotificationCompat.InboxStyle inboxStyle, ArrayList actions, int messageCount, Uri soundUri,
            NotificationEmitter.Type type, int color, int iconRes, String channelId, int priority,
            NotificationFactory.GroupParams groupParams, String tag) {
        this.mService = service;
        this.mStreamKey = streamKey;
        this.mParty = party;
        this.mTitle = title;
        this.mIntents = intents;
        this.mText = text;
        this.mSubText = subText;
        this.mInboxStyle = inboxStyle;
        this.mActions = actions;
        this.mMessageCount = messageCount;
        this.mSoundUri = soundUri;
        this.mType = type;
        this.mColor = color;
        this.mIconRes = iconRes;
        this.mChannelId = channelId;
        this.mPriority = priority;
        this.mGroupParams = groupParams;
        this.mTag = tag;
    }

    @Override // cz.dorvezo.imageloader.ImageLoader.BitmapLoadListener
    public final void onBitmapLoadFinished(Bitmap bitmap) {
        // The argument order must follow the service method's parameters exactly, with the bitmap
        // added last.
        this.mService._lambda$showMessageEventNotification$10$cz_dorvezo_softphone_notification_impl_CommonNotificationServiceImpl(this.mStreamKey,
                this.mParty, this.mTitle, this.mIntents, this.mText, this.mSubText, this.mInboxStyle, this.mActions,
                this.mMessageCount, this.mSoundUri, this.mType, this.mColor, this.mIconRes, this.mChannelId,
                this.mPriority, this.mGroupParams, this.mTag, bitmap);
    }
}
