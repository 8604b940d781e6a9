/*
 * Holds everything needed to build a call-in-progress notification while ImageLoader fetches a
 * bitmap. When the load finishes, it passes all of those values, with the bitmap appended last, to
 * a single method of CommonNotificationServiceImpl. The fields are assigned once in the
 * constructor and only read in onBitmapLoadFinished. As a result, the notification is built from
 * the values captured when the load was requested, not from the state at the moment it completes.
 */
package cz.dorvezo.softphone.notification.impl;

import android.graphics.Bitmap;

import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;

import java.util.ArrayList;

public final class CommonNotificationServiceImplLambda17 implements ImageLoader.BitmapLoadListener {
    public final CommonNotificationServiceImpl mService;
    public final String mTag;
    public final StreamParty mParty;
    public final NotificationIntentFactory.Intents mIntents;
    public final String mTitle;
    public final String mText;
    public final String mSubText;
    /**
     * Raw list, passed through unchanged. The object is shared by reference, so any change the
     * creator makes to it before the load finishes is visible here.
     */
    public final ArrayList mActions;
    public final int mIconRes;
    public final boolean mOngoing;
    public final boolean mVideo;
    public final int mColor;
    public final String mChannelId;
    public final ChannelIntent mChannelIntent;
    /**
     * Typed as the NotificationType enum rather than the Type interface, so only fixed types
     * travel this path.
     */
    public final NotificationType mType;

    public CommonNotificationServiceImplLambda17(CommonNotificationServiceImpl service, String tag,
            StreamParty party, NotificationIntentFactory.Intents intents, String title, String text, String subText,
            ArrayList actions, int iconRes, boolean ongoing, boolean video, int color, String channelId,
            ChannelIntent channelIntent, NotificationType type) {
        this.mService = service;
        this.mTag = tag;
        this.mParty = party;
        this.mIntents = intents;
        this.mTitle = title;
        this.mText = text;
        this.mSubText = subText;
        this.mActions = actions;
        this.mIconRes = iconRes;
        this.mOngoing = ongoing;
        this.mVideo = video;
        this.mColor = color;
        this.mChannelId = channelId;
        this.mChannelIntent = channelIntent;
        this.mType = type;
    }

    @Override // cz.dorvezo.imageloader.ImageLoader.BitmapLoadListener
    public final void onBitmapLoadFinished(Bitmap bitmap) {
        // The argument order must match the service method's parameter list exactly, with the
        // loaded bitmap added as the final argument.
        this.mService._lambda$showCallInProgressNotification$6$cz_dorvezo_softphone_notification_impl_CommonNotificationServiceImpl(this.mTag,
                this.mParty, this.mIntents, this.mTitle, this.mText, this.mSubText, this.mActions, this.mIconRes,
                this.mOngoing, this.mVideo, this.mColor, this.mChannelId, this.mChannelIntent, this.mType, bitmap);
    }
}
