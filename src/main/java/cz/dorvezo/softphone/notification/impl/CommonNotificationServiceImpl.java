/*
 * Builds and posts the softphone's Android status-bar notifications: ringing and in-progress
 * calls, missed calls, unread messages, Chime chat messages, voicemail, push alerts and the
 * persistent account-status notification. Each show method gathers texts, actions and intents and
 * passes them to NotificationFactory.buildNotificationFromArgumentList, often from inside an
 * asynchronous avatar load, then hands the result to showNotificationType, which forwards it to
 * the shared NotificationEmitter. The emitter is created in acquireDependencies and the image
 * loader in onServiceStarted, so every show method relies on both having run. Dynamic
 * per-conversation notification types are kept in two maps so that later cancel calls can hide
 * them by stream key or sender id. Listeners registered in onRuntimeServicesStarted refresh the
 * status notification and turn incoming push messages into notifications.
 */
package cz.dorvezo.softphone.notification.impl;

import static cz.dorvezo.ali.AndroidUtil.getBitmap;
import static cz.dorvezo.softphone.call.CallActivity.getCallActivityIntent;
import static cz.dorvezo.softphone.notification.impl.NotificationActionFactory.createMarkReadAction;
import static cz.dorvezo.softphone.notification.impl.NotificationActionFactory.createReadMissedCallAction;
import static cz.dorvezo.softphone.notification.impl.NotificationActionFactory.createReadMissedCallIntent;
import static cz.dorvezo.softphone.notification.impl.NotificationActionFactory.createReplyAction;
import static cz.dorvezo.softphone.notification.impl.NotificationFactory.buildContentStringForMessage;
import static cz.dorvezo.softphone.notification.impl.NotificationFactory.buildNotificationFromArgumentList;
import static cz.dorvezo.softphone.notification.impl.NotificationFactory.buildNotificationPointingToHomeActivity;
import static cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.getCallBackIntent;
import static cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.getCallNotificationTitle;
import static cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.getConversationIntent;
import static cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.getIntentForActivity;
import static cz.dorvezo.util.AccountUtil.getMessagePreviewMode;
import static cz.dorvezo.util.AccountUtil.isAccountLevelDiversionHeaderEnabled;
import static cz.dorvezo.util.AccountUtil.isNotifyCallAnsweredElsewhereEnabled;
import static cz.dorvezo.util.ApplicationUtil.getApplicationName;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.InboxStyle;

import cz.dorvezo.ali.APIUtil;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.filestorage.RecordingsMigrationWorker;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.data.push.DorvezoMessagingMessage;
import cz.dorvezo.libsoftphone.data.push.ActionRequest;
import cz.dorvezo.libsoftphone.data.push.CustomTextMessage;
import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.data.push.NotificationRequestPriority;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.notification.NotificationsChannelsService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingChannelIntent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelIntent;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.channel.ChannelInfo;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter.Type;
import cz.dorvezo.softphone.notification.impl.NotificationFactory.GroupParams;
import cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.Intents;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.startup.ApplicationServices.Service;
import cz.dorvezo.startup.ApplicationServices.ServiceImpl;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.Types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * CommonNotificationServiceImpl
 * The Soft-phone notification module service
 * Initiates all needed notification channel and shows new message or incoming call notification on the status bar
 */
public class CommonNotificationServiceImpl extends ServiceImpl implements ChimeNotificationService, SoftphoneNotificationService {
    /**
     * Logger for the ignored-push debug message and the missing-default-account failure in
     * updateStatusNotification.
     */
    private static final Log LOG = new Log(CommonNotificationServiceImpl.class);

    /**
     * Resolved in acquireDependencies; processNotificationRequest uses it to parse a push action's
     * app path into a command and then into an Intent.
     */
    private UrlCommandService mUrlCommandService;
    /**
     * Built in onServiceStarted as an android.resource URI for empty.wav in this package; passed
     * as the sound of the call-on-hold notification.
     */
    private Uri mDummySound;
    /**
     * The single emitter that every show and hide in this class goes through; created in
     * acquireDependencies, so that must run before any show or cancel call.
     */
    private NotificationEmitter mEmitter;
    /**
     * Optional supplier set through setNotificationEmitterFactory; when non-null it replaces the
     * default emitter built in createNotificationEmitter.
     */
    private Supplier<NotificationEmitter> mEmitterFactory;
    /**
     * Optional supplier set through setImageLoaderFactory; when non-null it replaces
     * ImageLoader.create in onServiceStarted.
     */
    private Supplier<ImageLoader> mImageLoaderFactory;
    /**
     * Taken from Embryo's service registry in acquireDependencies rather than from the resolver.
     */
    private BadgeService mBadgeService;
    /**
     * Pixel size passed to AvatarDrawable.getDefaultNotificationBitmap for generated avatars; read
     * from dimen_stream_icon in onServiceStarted.
     */
    private int mNotificationIconSize;
    /**
     * Created in onServiceStarted; its loadNotificationAvatar callbacks are where the call and
     * message notifications are actually built and posted.
     */
    private ImageLoader mImageLoader;
    /**
     * Passed to every buildNotificationFromArgumentList call and used by updateChannel to rewrite
     * a channel's heads-up setting.
     */
    private ChannelManager mChannelManager;
    /**
     * Holds the NotificationsChannelsService; it registers channels in onServiceStarted and
     * updates messaging channels in updateNotificationChannel, both only on API 26 and above.
     */
    private NotificationsChannelsService mPushRegisterService;

    /**
     * Source-retained marker annotation; it declares no members and keeps no runtime information.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
    }

    /**
     * Maps a Chime sender account id to the dynamic type of that sender's notification; rebuilt on
     * every showChimeChatMessageNotification so cancelAllChimeMessageNotifications can hide each
     * one.
     */
    private final HashMap<String, NotificationEmitter.Type> mChimeMessageNotificationGroupsTypes = new HashMap<>();
    /**
     * Maps a conversation stream key to the dynamic type of its message notification; cleared and
     * refilled on each showMessageEventNotification, and cancelMessageNotification removes entries
     * one at a time, hiding the summaries once it becomes empty.
     */
    private final HashMap<String, NotificationEmitter.Type> mMessageNotificationGroupsTypes = new HashMap<>();

    /**
     * Observers told about each notification the default emitter posts; being a set, adding the
     * same listener twice still notifies it once. Cleared in onServiceStopped.
     */
    private final Set<SoftphoneNotificationService.NotificationListener> mListeners = new HashSet<>();

    /**
     * An injected supplier wins; otherwise the default emitter gets a callback that turns raw ids
     * back into NotificationType values and forwards every emitted notification to mListeners. An
     * emitter from the supplier is not wired to mListeners here.
     */
    private NotificationEmitter createNotificationEmitter() {
        if (mEmitterFactory != null) {
            return mEmitterFactory.get();
        }
        return NotificationEmitter.create(this, new NotificationEmitter.Callback() {
            @Nullable
            @Override
            public NotificationEmitter.Type resolveType(int id) {
                // Resolution may yield null, as the annotation allows, when the id matches no
                // known type.
                return NotificationType.createFromId(id);
            }

            @Override
            public void onEmitted(@NonNull NotificationEmitter.Type type, @NonNull Notification notification) {
                // Every registered listener receives the same type and Notification instance.
                mListeners.stream().forEach(listener -> listener.onShown(type, notification));
            }
        });
    }

    /**
     * An injected supplier wins; otherwise the default loader is created for this service's
     * context.
     */
    private ImageLoader createImageLoader() {
        if (mImageLoaderFactory != null) {
            return mImageLoaderFactory.get();
        }
        return ImageLoader.create(this);
    }

    /**
     * Takes effect only if set before acquireDependencies, because that is the one place the
     * emitter is created.
     */
    public void setNotificationEmitterFactory(Supplier<NotificationEmitter> factory) {
        mEmitterFactory = factory;
    }

    /**
     * Takes effect only if set before onServiceStarted, because that is the one place the image
     * loader is created.
     */
    public void setImageLoaderFactory(Supplier<ImageLoader> factory) {
        mImageLoaderFactory = factory;
    }

    /**
     * Resolves the channel manager, URL command service and channel registration service, then
     * creates the emitter; onServiceStarted calls mEmitter.hideAll, so it relies on this having
     * run first.
     */
    @Override
    public void acquireDependencies(ServiceResolver<Service> resolver) {
        super.acquireDependencies(resolver);
        mChannelManager = resolver.getService(ChannelManager.class);
        mUrlCommandService = resolver.getService(UrlCommandService.class);
        mPushRegisterService = resolver.getService(NotificationsChannelsService.class);

        mBadgeService = Embryo.getService(BadgeService.class);

        // Created here, after the dependencies, so the emitter exists before any show, hide or
        // hideAll call.
        mEmitter = createNotificationEmitter();
    }

    /**
     * Brings channels and the status notification up to date first, then subscribes so later
     * changes keep them current.
     */
    @Override
    protected void onRuntimeServicesStarted(ServiceResolver<Service> resolver) {
        updateNotificationChannel();
        updateStatusNotification();

        // Update the status bar notification when some configuration changes
        SDKListenersService listeners = resolver.getService(SDKListenersService.class);
        // Network changes, registration-state changes of any account and settings changes all
        // redraw the status notification; each handle returned by register is passed to
        // disposeWhenStopped.
        disposeWhenStopped(listeners.register((Listeners.OnNetworkChangeDetected) network -> updateStatusNotification()));
        disposeWhenStopped(listeners.register((Listeners.OnRegistrationStateChanged) (accountId, state) -> updateStatusNotification()));
        disposeWhenStopped(listeners.register((Listeners.OnSettingsChanged) this::updateStatusNotification));

        // A CustomTextMessage always supplies a notification request; a DorvezoMessagingMessage
        // supplies an optional one, mapped to null when empty, which processNotificationRequest
        // ignores. Every other push message type is skipped.
        disposeWhenStopped(listeners.register((Listeners.OnPushMessageArrived) catchAllPushMessage -> {
            if (catchAllPushMessage instanceof CustomTextMessage) {
                processNotificationRequest(((CustomTextMessage) catchAllPushMessage).getNotification());
                return;
            }
            if (catchAllPushMessage instanceof DorvezoMessagingMessage) {
                processNotificationRequest(((DorvezoMessagingMessage) catchAllPushMessage).getNotification().orElse(null));
            }
        }));
    }

    @Override
    public void onServiceStarted() {
        mDummySound = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav", getPackageName()));

        // Clears whatever notifications the emitter still shows before this start, so nothing
        // stale survives a restart.
        mEmitter.hideAll();
        // Notification channels exist only on API 26 and above, so persistent channels for the
        // foreground service repository and the recordings migration worker, plus the push
        // channels, are registered only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannelManager.addPersistentChannel("SDKForegroundServiceRepository");
            mChannelManager.addPersistentChannel(RecordingsMigrationWorker.NOTIFICATION_CHANNEL_ID);
            mPushRegisterService.registerNotificationChannels();
        }

        mImageLoader = createImageLoader();

        // Read once here; every generated avatar bitmap later uses this size.
        mNotificationIconSize = AndroidUtil.getDimension(R.dimen.dimen_stream_icon);
    }

    @Override
    public void addListener(NotificationListener listener) {
        // Duplicate registrations are collapsed by the set; removeListener with an unknown
        // listener changes nothing.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(NotificationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Turns a push NotificationRequest into a general message notification; a null request posts
     * nothing. Each Optional map step ends the chain early when it yields null, so a request
     * without an action, or whose command cannot be turned into an intent, gets a null content
     * intent.
     */
    private void processNotificationRequest(NotificationRequest notificationRequest) {
        if (notificationRequest == null) {
            return;
        }
        final Intent astatConsumerIntent = notificationRequest.getAction()
                .map(ActionRequest::getAppPath)
                .map(Uri::parse)
                .map(mUrlCommandService::parseURLCommand)
                .map(mUrlCommandService::createIntentForCommand)
                .orElse(null);
        // Only the first of the three intent slots is filled; the full-screen and third slots stay
        // null.
        final NotificationIntentFactory.Intents intents = new NotificationIntentFactory.Intents(
                astatConsumerIntent,
                null,
                null
        );
        // NotificationRequestPriority.High maps to PRIORITY_HIGH; any other priority, including an
        // unset one, maps to PRIORITY_DEFAULT.
        final int priority = notificationRequest.getPriority() == NotificationRequestPriority.High ? NotificationCompat.PRIORITY_HIGH
                : NotificationCompat.PRIORITY_DEFAULT;
        // Below API 26 the sound is set on the notification itself from the text tone; on newer
        // versions the channel owns the sound, so null is passed.
        final Uri sound = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? getMessageNotificationTone() : null;
        final ChannelIntent channelIntent = LinkupMessagingChannelIntent.Message;
        // On API 26 and above the channel's heads-up setting is adjusted to this request's
        // priority before the notification is built, because per-notification priority is ignored
        // there in favour of the channel.
        APIUtil.ifAPI(Build.VERSION_CODES.O, () -> {
            updateChannel(channelIntent, notificationRequest);
        });
        // Positional arguments follow the order of showMessageNotification's parameters: intents,
        // title, text, big text, style, actions, style line count, sound, large icon, small icon,
        // ongoing, alert, priority, category, channel, number, group parameters and lookup URI.
        final Notification notification = buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                notificationRequest.getTitle().orElse(null),
                notificationRequest.getMessage().orElse(null),
                null,
                null,
                null,
                0,
                sound,
                null,
                R.drawable.ic_notification_message,
                /* ongoing */ false,
                /* alert */ true,
                priority,
                null,
                channelIntent,
                -1,
                null,
                null
        );
        // Every request is posted under the same MessageGeneral type, which
        // cancelMessageNotification and cancelAllMessageNotifications also hide.
        showNotificationType(NotificationType.MessageGeneral, notification);
    }

    /**
     * Silent channels are left as they are; any other channel is switched to heads-up when the
     * request priority is High and away from it otherwise. The updated ChannelInfo is written
     * through the editor handed to edit.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void updateChannel(@NonNull ChannelIntent channelIntent, NotificationRequest notificationRequest) {
        mChannelManager.edit(editor -> {
            ChannelInfo channelInfo = mChannelManager.requireChannelFor(channelIntent);
            if (!SoftphoneChannelFactory.Companion.isSilent(channelInfo)) {
                final boolean isHighPriority = notificationRequest.getPriority() == NotificationRequestPriority.High;
                channelInfo = SoftphoneChannelFactory.Companion.headsUp(channelInfo, isHighPriority);
            }
            editor.updateChannel(channelIntent, channelInfo);
        });
    }

    /**
     * Shows a notification about an incoming call, including all relevant actions
     *
     * @param call The call that was received
     */
    @Override
    public void showRingingCallNotification(CallEvent call) {
        // The state is checked again here; if the call stopped ringing before this ran, no
        // notification is posted.
        if (Instance.Calls.getState(call) != Call.State.IncomingRinging) {
            return;
        }

        final Context context = AndroidUtil.getContext();
        // When a Diversion header is present it is appended as a bullet and the account hint is
        // skipped; only without it does a non-empty account hint get appended instead.
        final String diversion = call.getAttribute("Diversion");
        String message = AndroidUtil.getResources().getString(Instance.Calls.offersIncomingVideo(call) ? R.string.notification_call_incoming_video
                : R.string.notification_call_incoming);

        if (!TextUtils.isEmpty(diversion)) {
            message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, diversion);
        } else {
            String accountHint = call.getAccountHint();
            if (!accountHint.isEmpty()) {
                message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, accountHint);
            }
        }

        final long eventId = call.getEventId();
        // A call without a remote user fails here with a NullPointerException instead of posting a
        // notification.
        final StreamParty user = Objects.requireNonNull(call.getRemoteUser()).toStreamParty();
        final String uri = user.getCurrentTransportUri();

        // A call offering video gets two answer actions, with and without video, and any other
        // call one; a dismiss action always follows, giving two or three actions.
        final ArrayList<Action> actions = new ArrayList<>();

        if (Instance.Calls.offersIncomingVideo(call)) {
            actions.add(NotificationActionFactory.createAnswerVideoAction(context, eventId));
            actions.add(NotificationActionFactory.createAnswerNoVideoAction(context, eventId));
        } else {
            actions.add(NotificationActionFactory.createAnswerAction(context, eventId));
        }
        actions.add(NotificationActionFactory.createDismissAction(context, eventId));

        // The event id travels as an extra on the CallActivity content intent, tying the opened
        // screen to this call.
        final Bundle extras = new Bundle();
        extras.putLong("eventId", eventId);

        // Full-screen intent for the call screen; FLAG_CANCEL_CURRENT replaces any earlier pending
        // intent with request code 0, and FLAG_IMMUTABLE is required when targeting API 31 and
        // above.
        final PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0, getCallActivityIntent(context), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Intents intents = new Intents(
                getIntentForActivity(context, CallActivity.class, Intent.ACTION_MAIN)
                        .putExtras(extras),
                fullScreenIntent,
                null
        );

        // Effectively final copy so the reassigned message can be captured by the avatar callback.
        final String finalMessage = message;

        // The notification is built and posted only when the avatar load calls back; without a
        // bitmap a default avatar is generated from the transport URI.
        mImageLoader.loadNotificationAvatar(user, false, bitmap -> {

            final Bitmap image = (bitmap != null) ? bitmap : AvatarDrawable.getDefaultNotificationBitmap(uri, user.getCurrentTransportUri(), mNotificationIconSize);
            final String lookupUri;
            // Only address-book contacts yield a lookup URI, passed as the last argument; other
            // sources pass null.
            if (user.contactId != null && user.contactId.source == ContactSource.ADDRESS_BOOK) {
                lookupUri = ContactsUtil.getLookupUri(user.contactId.id);
            } else {
                lookupUri = null;
            }
            final Notification notification = buildNotificationFromArgumentList(
                    mChannelManager,
                    intents,
                    getCallNotificationTitle(call),
                    finalMessage,
                    finalMessage,
                    null,
                    actions,
                    0,
                    null,
                    image,
                    R.drawable.ic_notification_call,
                    true,
                    true,
                    NotificationCompat.PRIORITY_HIGH,
                    NotificationCompat.CATEGORY_CALL,
                    SoftphoneChannelIntent.CallIncoming,
                    -1,
                    null,
                    lookupUri
            );
            // Posted under CallIncoming, the same type the ringing case of
            // showCallInProgressNotification uses, so the two replace each other.
            showNotificationType(NotificationType.CallIncoming, notification);
        });
    }

    @Override
    public void showCallInProgressNotification(CallEvent callInProgress, Call.State callState) {
        Context context = AndroidUtil.getContext();

        // Default type, overridden only by the ringing case.
        NotificationEmitter.Type notificationId = NotificationType.CallInProgress;
        StreamParty callUserParty = callInProgress.getRemoteUser().toStreamParty();
        String recipientUri = callUserParty.getCurrentTransportUri();
        String content;
        final ChannelIntent channelIntent;
        boolean ongoing;
        int priority;
        final ArrayList<Action> actions = new ArrayList<>();
        final Bundle extras = new Bundle();
        String category = null;
        // Read once for all states, but each state applies it under its own rule.
        final String diversion = callInProgress.getAttribute("Diversion");
        switch (callState) {
            case IncomingRinging:
                content = AndroidUtil.getResources().getString(Instance.Calls.offersIncomingVideo(callInProgress)
                        ? R.string.notification_call_incoming_video
                        : R.string.notification_call_incoming);
                if (!TextUtils.isEmpty(diversion)) {
                    content = AndroidUtil.getResources().getString(R.string.notification_bullet, content, diversion);
                } else {
                    final String accountHint = callInProgress.getAccountHint();
                    if (!accountHint.isEmpty()) {
                        content = AndroidUtil.getResources().getString(R.string.notification_bullet, content, accountHint);
                    }
                }
                notificationId = NotificationType.CallIncoming;
                // Unlike showRingingCallNotification, the ringing case here uses the
                // CallInProgress channel and sets no full-screen intent.
                channelIntent = SoftphoneChannelIntent.CallInProgress;
                ongoing = true;
                priority = NotificationCompat.PRIORITY_HIGH;
                final long eventIdRinging = callInProgress.getEventId();
                // Only the ringing case adds the eventId extra; the other states open CallActivity
                // without it.
                extras.putLong("eventId", eventIdRinging);
                if (Instance.Calls.offersIncomingVideo(callInProgress)) {
                    actions.add(NotificationActionFactory.createAnswerVideoAction(context, eventIdRinging));
                    actions.add(NotificationActionFactory.createAnswerNoVideoAction(context, eventIdRinging));
                } else {
                    actions.add(NotificationActionFactory.createAnswerAction(context, eventIdRinging));
                }
                actions.add(NotificationActionFactory.createDismissAction(context, eventIdRinging));
                category = NotificationCompat.CATEGORY_CALL;

                break;
            case Established:
                content = context.getString(R.string.notification_call_progress);
                // While established, a non-empty diversion is always preferred over the account
                // hint.
                if (!TextUtils.isEmpty(diversion)) {
                    content = AndroidUtil.getResources().getString(R.string.notification_bullet, content, diversion);
                } else if (!callInProgress.getAccountHint().isEmpty()) {
                    content = AndroidUtil.getResources().getString(R.string.notification_bullet, content, callInProgress.getAccountHint());
                }
                channelIntent = SoftphoneChannelIntent.CallInProgress;
                ongoing = true;
                priority = NotificationCompat.PRIORITY_DEFAULT;
                final long eventIdEstablished = callInProgress.getEventId();
                actions.add(NotificationActionFactory.createHangupAction(context, eventIdEstablished));
                break;
            case Trying:
                content = context.getString(R.string.outgoing_call);
                // For an outgoing call the diversion is shown only when the account-level
                // diversion header option is on; otherwise a non-empty account hint is appended
                // instead.
                if (!TextUtils.isEmpty(diversion) && isAccountLevelDiversionHeaderEnabled(callInProgress.getAccountId())) {
                    content = AndroidUtil.getResources().getString(R.string.notification_bullet, content, diversion);
                } else if (!callInProgress.getAccountHint().isEmpty()) {
                    content = AndroidUtil.getResources().getString(R.string.notification_bullet, content, callInProgress.getAccountHint());
                }
                channelIntent = SoftphoneChannelIntent.CallInProgress;
                // Trying is the only state in this method posted with ongoing false.
                ongoing = false;
                priority = NotificationCompat.PRIORITY_DEFAULT;
                final long eventIdTrying = callInProgress.getEventId();
                actions.add(NotificationActionFactory.createHangupAction(context, eventIdTrying));
                break;
            default:
                // Such state is not supposed to be considered as in progress
                // When such state is reached the current notification is left as is and will be updated
                // when a new state that's considered to be in progress is reached
                return;
        }

        final Intents intents = new Intents(
                getIntentForActivity(context, CallActivity.class, Intent.ACTION_MAIN)
                        .putExtras(extras),
                null,
                null
        );

        // Computed before the asynchronous avatar load so the callback only assembles the
        // notification.
        final String contentTitle = getCallNotificationTitle(callInProgress);
        final String finalContent = content;

        // Effectively final copies of the switch results for capture by the callback.
        NotificationEmitter.Type finalNotificationId = notificationId;
        String finalCategory = category;

        mImageLoader.loadNotificationAvatar(callUserParty, false, bitmap -> {
            Bitmap resultBitmap = bitmap;
            if (resultBitmap == null) {
                // The fallback avatar is generated from the transport URI when no contact image is
                // available.
                resultBitmap = AvatarDrawable.getDefaultNotificationBitmap(recipientUri, callUserParty.getCurrentTransportUri(), mNotificationIconSize);
            }

            final String lookupUri;
            if (callUserParty.contactId != null && callUserParty.contactId.source == ContactSource.ADDRESS_BOOK) {
                lookupUri = ContactsUtil.getLookupUri(callUserParty.contactId.id);
            } else {
                lookupUri = null;
            }
            final Notification notification = buildNotificationFromArgumentList(
                    mChannelManager,
                    intents,
                    contentTitle,
                    finalContent,
                    finalContent,
                    null,
                    actions,
                    0,
                    null,
                    resultBitmap,
                    R.drawable.ic_notification_call,
                    ongoing,
                    true,
                    priority,
                    finalCategory,
                    channelIntent,
                    -1,
                    null,
                    lookupUri
            );
            // Ringing replaces the CallIncoming notification; established and trying both replace
            // the single CallInProgress notification.
            showNotificationType(finalNotificationId, notification);
        });
    }

    @Override
    public void showMissedCallsNotification(Context context, List<CallEvent> unhandledMissedCalls) {
        if (unhandledMissedCalls.isEmpty()) {
            return;
        }

        // Insert summary notification
        final Type summaryNotificationType = NotificationType.MissedCall;
        // The summary's read-missed intent, in the third slot, carries a null account id, while
        // individual calls pass their own account id.
        final Intents summaryIntents = new Intents(
                getIntentForActivity(context, HomeActivity.class, "cz.dorvezo.softphone.MISSED_CALL"),
                null,
                createReadMissedCallIntent(context, null, summaryNotificationType)
        );
        final ChannelIntent channelIntent = SoftphoneChannelIntent.CallMissed;
        // The third argument marks the summary of the group; the second is left null here, whereas
        // each individual call passes its timestamp string.
        final GroupParams summaryGroupParams = new NotificationFactory.GroupParams(
                MISSED_CALLS_GROUP_NAME,
                null,
                true
        );
        final InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Title and big text are the application name, the content text is null and the inbox
        // style stays empty, with a style line count of -1.
        final Notification summaryNotification = buildNotificationFromArgumentList(
                mChannelManager,
                summaryIntents,
                getApplicationName(this),
                null,
                getApplicationName(this),
                inboxStyle,
                null,
                -1,
                null,
                null,
                R.drawable.ic_notification_call_missed,
                false,
                true,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                channelIntent,
                -1,
                summaryGroupParams,
                null
        );
        showNotificationType(NotificationType.MissedCall, summaryNotification);

        // Insert individual notifications
        final boolean ongoing = false;
        for (final CallEvent unhandledMissedCall : unhandledMissedCalls) {
            // The event's address becomes the title of each individual notification.
            final String persistentText = MessageUtil.getEventAddress(unhandledMissedCall);
            // Both the remote user and its transport URI must be non-null; a null one throws here,
            // after earlier calls in the list have already been handled.
            final String address = Objects.requireNonNull(Objects.requireNonNull(unhandledMissedCall.getRemoteUser()).getTransportUri());
            final StreamParty user = unhandledMissedCall.getRemoteUser().toStreamParty();

            // A dynamic type built from the event id gives each missed call its own notification,
            // which its read intent and actions target.
            final Type notificationId = NotificationType.createDynamic(String.valueOf(unhandledMissedCall.getEventId()));

            // A missing account id throws here, since the read intent and both actions need one.
            final String accountId = Objects.requireNonNull(unhandledMissedCall.getAccountId());

            final Intents intents = new Intents(
                    getIntentForActivity(context, HomeActivity.class, "cz.dorvezo.softphone.MISSED_CALL"),
                    null,
                    createReadMissedCallIntent(context, accountId, notificationId)
            );
            // Not a summary; the timestamp string is passed as the per-item group value.
            final GroupParams callGroupParams = new NotificationFactory.GroupParams(
                    MISSED_CALLS_GROUP_NAME,
                    String.valueOf(unhandledMissedCall.getTimestamp().getValue()),
                    false
            );

            // Call back and send message are both built with createReadMissedCallAction, each
            // given the account id, this call's notification type and the activity intent to open.
            final ArrayList<Action> callActions = new ArrayList<>();

            callActions.add(createReadMissedCallAction(
                    context,
                    context.getString(R.string.call_back),
                    accountId,
                    notificationId,
                    new ActivityIntent(getCallBackIntent(context, address))
            ));
            callActions.add(createReadMissedCallAction(
                    context,
                    context.getString(R.string.send_message),
                    accountId,
                    notificationId,
                    new ActivityIntent(getConversationIntent(context, unhandledMissedCall))
            ));

            // Each individual notification is built and posted only from its own avatar callback.
            mImageLoader.loadNotificationAvatar(user, false, bitmap -> {
                Bitmap image = bitmap;
                if (image == null) {
                    // The fallback avatar uses the transport address for both of its text
                    // arguments.
                    image = AvatarDrawable.getDefaultNotificationBitmap(address, address, mNotificationIconSize);
                }
                Notification notificationInstance = buildNotificationFromArgumentList(
                        mChannelManager,
                        intents,
                        persistentText,
                        context.getString(R.string.missed_call),
                        getApplicationName(this),
                        null,
                        callActions,
                        -1,
                        null,

                        image,
                        R.drawable.ic_notification_call_missed,
                        ongoing,
                        true,
                        NotificationCompat.PRIORITY_DEFAULT,
                        null,
                        channelIntent,
                        -1,
                        callGroupParams,
                        null
                );
                showNotificationType(notificationId, notificationInstance);
            });
        }
    }

    /**
     * Shows the notifications for unread messages:
     * - one notification per conversation
     * - a group summary notification when more than one conversation is unread
     *
     * @param messageEvent          the message event that triggered the notification
     * @param unreadMessagesInfo    the information about all currently unread messages
     * @param showNotificationEvent the type of the summary notification; no actions are added for {@link NotificationType#MessageAutoHide}
     */
    @Override
    public void showMessageEventNotification(final MessageEvent messageEvent, UnreadMessagesInfo unreadMessagesInfo, Type showNotificationEvent) {
        // The stream's notify attribute defaults to true when absent; false suppresses every
        // notification of this call, the summary included.
        if (!Types.toBool(messageEvent.getStream().getAttribute("notify"), true)) {
            return; // notifications disabled for this conversation
        }
        final Context context = AndroidUtil.getContext();
        final String accountId = messageEvent.getAccountId();
        final NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
        // Taken from the first remote party of the triggering message; it supplies the summary
        // avatar and the lookup URI used for every per-conversation notification as well.
        final StreamParty user = messageEvent.getRemoteUser(0).toStreamParty();
        final String uri = user.getCurrentTransportUri();
        final int messageIcon = R.drawable.ic_notification_message;
        final boolean ongoing = false;

        // With 5 unread messages in 2 conversations the summary reads lbl_msg_conversation
        // formatted with 5 and 2 under the application name; with one conversation it uses the
        // plural unread_messages_count with 5 under the chat name.
        final boolean useGroupNotification = unreadMessagesInfo.getConversationCount() > 1;
        final int totalMessageCount = unreadMessagesInfo.getUnreadMessageList().size();
        final String chatNameForNotification;
        final String contentText;
        if (useGroupNotification) {
            chatNameForNotification = ApplicationUtil.getApplicationName();
            contentText = AndroidUtil.getResources().getString(R.string.lbl_msg_conversation, totalMessageCount, unreadMessagesInfo.getConversationCount());
        } else {
            // when there is just one conversation, the notification text is set to " n unread messages"
            chatNameForNotification = MessageUtil.getChatName(messageEvent.getStream());
            contentText = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, totalMessageCount, totalMessageCount);
        }
        // Base intent for opening conversations; it is shared by the summary's content intent and,
        // for a single conversation, by the reply action.
        final Intent openConversationIntentBase = getConversationIntent(context, unreadMessagesInfo.isOnlyOneConversationUnread());

        final ArrayList<Action> conversationNotificationBaseActions = new ArrayList<>();
        final int priority;
        // MessageAutoHide gets no summary actions and default priority. Any other type gets a
        // mark-read action for every unread stream key plus a reply action when one conversation
        // is unread or a view action when several are, and high priority.
        if (showNotificationEvent != NotificationType.MessageAutoHide) {
            // One stream key is added per unread message, so a conversation with three unread
            // messages appears three times in the list.
            final ArrayList<String> messagesToMarkAsRead = new ArrayList<>();
            for (MessageEvent messageEventToBeMarkedRead : unreadMessagesInfo.getUnreadMessageList()) {
                messagesToMarkAsRead.add(messageEventToBeMarkedRead.getStreamKey());
            }
            // we add "mark as read" action to all the message types(this will be the single action in case of a group notification)
            final Action markReadAction = createMarkReadAction(context, messagesToMarkAsRead, showNotificationEvent);
            conversationNotificationBaseActions.add(markReadAction);
            if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
                // This mutates the shared base intent, so the summary's content intent also
                // carries the streamKey extra.
                openConversationIntentBase.putExtra("streamKey", messageEvent.getStreamKey());
                final Action replyAction = createReplyAction(
                        context,
                        openConversationIntentBase,
                        messageEvent.getStreamKey(),
                        showNotificationEvent);
                conversationNotificationBaseActions.add(replyAction);
            } else {
                final Action viewAction = NotificationActionFactory.createMessageViewAction(openConversationIntentBase);
                conversationNotificationBaseActions.add(viewAction);
            }
            priority = NotificationCompat.PRIORITY_HIGH;
        } else {
            priority = NotificationCompat.PRIORITY_DEFAULT;
        }
        final boolean vibrate = Types.toBool(messageEvent.getStream().getAttribute("vibrate"), true);

        // LinkedHashMap keeps conversations in the order of their first unread message, which is
        // the order their notifications are posted in.
        final Map<String, NotificationGroup> notificationGroups = new LinkedHashMap<>();
        final List<MessageEvent> unreadMessageList = unreadMessagesInfo.getUnreadMessageList();
        for (final MessageEvent unreadMessage : unreadMessageList) {
            final List<EventAttachment> attachments;
            final int attachmentCount = unreadMessage.getAttachmentCount();
            // Attachments are copied into a list only when present; otherwise null is passed to
            // buildContentStringForMessage.
            if (attachmentCount > 0) {
                attachments = new ArrayList<>();
                for (int index = 0; index < attachmentCount; index++) {
                    attachments.add(unreadMessage.getAttachmentAt(index));
                }
            } else {
                attachments = null;
            }
            final String abbreviatedMessage = MessageUtil.getAbbreviatedMessage(unreadMessage, false);
            final String messageStreamKey = unreadMessage.getStreamKey();
            final String displayNameNotification = MessageUtil.getChatName(unreadMessage.getStream());
            final InboxStyle groupStyle;

            // The first message of a conversation creates its group, with the chat name as title
            // and the first line built from that message as text; later messages of the same
            // stream key only increment its count.
            if (!notificationGroups.containsKey(messageStreamKey)) {
                final StreamParty notificationMessageParty = unreadMessage.getRemoteUser(0).toStreamParty();
                groupStyle = new NotificationCompat.InboxStyle();
                final String conversationStyleTitle = buildContentStringForMessage(abbreviatedMessage, attachments, true).get(0);
                final NotificationGroup theGroup = new NotificationGroup(groupStyle, displayNameNotification, conversationStyleTitle, messageStreamKey, notificationMessageParty);
                notificationGroups.put(messageStreamKey, theGroup);
            } else {
                final NotificationGroup theGroup = notificationGroups.get(messageStreamKey);
                theGroup.incrementCount();
                groupStyle = theGroup.getStyle();
            }

            // Each message adds its lines both to its conversation's style and to the summary
            // style; the last argument is true whenever more than one message is unread overall.
            final List<String> groupStyleBuilder = buildContentStringForMessage(abbreviatedMessage, attachments, unreadMessageList.size() > 1);
            for (String line : groupStyleBuilder) {
                groupStyle.addLine(line);
            }

            // The summary line uses the abbreviation variant chosen by useGroupNotification, which
            // can differ from the per-conversation line above.
            final String messageBuilderText =
                    MessageUtil.getAbbreviatedMessage(unreadMessage, useGroupNotification);
            final List<String> builderStrings =
                    buildContentStringForMessage(messageBuilderText,
                            attachments,
                            unreadMessageList.size() > 1);
            for (final String textLine : builderStrings) {
                messageStyle.addLine(textLine);
            }
        }

        // Cleared before refilling, so conversations no longer unread drop out of the map; their
        // notifications are not hidden here.
        mMessageNotificationGroupsTypes.clear();
        for (Map.Entry<String, NotificationGroup> entry : notificationGroups.entrySet()) {
            final NotificationGroup group = entry.getValue();
            final ArrayList<NotificationCompat.Action> conversationNotificationActions = new ArrayList<>();

            // The type is derived from the stream key, so the same conversation reuses the same
            // type across calls and its notification is replaced.
            final NotificationEmitter.Type groupType = NotificationType.createDynamic(group.getStreamKey());
            mMessageNotificationGroupsTypes.put(group.getStreamKey(), groupType);

            // update actions
            final Intents conversationGroupIntents = new Intents(
                    getConversationIntent(context, group),
                    null, null);
            final ArrayList<String> messagesToMarkAsRead = new ArrayList<>();
            messagesToMarkAsRead.add(group.getStreamKey());
            // Per-conversation actions are always mark-read for that conversation only and reply,
            // even when the summary type is MessageAutoHide.
            conversationNotificationActions.add(createMarkReadAction(context, messagesToMarkAsRead, groupType));
            conversationNotificationActions.add(createReplyAction(context, /* intent */conversationGroupIntents.contentIntent, group.getStreamKey(), groupType));
            // Not a summary; every conversation shares MESSAGE_GROUP_NAME with the summary posted
            // below.
            final GroupParams groupParams = new NotificationFactory.GroupParams(
                    MESSAGE_GROUP_NAME,
                    null,
                    false
            );

            // show the notification for the conversation group
            final String contactLookupUri;
            if (user.contactId != null && user.contactId.source == ContactSource.ADDRESS_BOOK) {
                contactLookupUri = ContactsUtil.getLookupUri(user.contactId.id);
            } else {
                contactLookupUri = null;
            }

            // The conversation's own party supplies the avatar; without a bitmap one is generated
            // from its display name and transport URI.
            mImageLoader.loadNotificationAvatar(group.getStreamParty(), false, bitmap -> {
                Bitmap avatarBitmapOfGroup = bitmap;
                if (avatarBitmapOfGroup == null) {
                    avatarBitmapOfGroup = AvatarDrawable.getDefaultNotificationBitmap(group.getStreamParty().displayName, group.getStreamParty().getCurrentTransportUri(), mNotificationIconSize);
                }
                // Routed through showMessageNotification so the account's preview mode can hide
                // the sender or content.
                showMessageNotification(
                        accountId,
                        conversationGroupIntents,
                        group.getTitle(),
                        group.getText(),
                        group.getText(),
                        group.getStyle(),
                        conversationNotificationActions,
                        -1,
                        null,
                        groupType,
                        avatarBitmapOfGroup,
                        messageIcon,
                        ongoing,
                        true,
                        priority,
                        NotificationCompat.CATEGORY_MESSAGE,
                        SoftphoneChannelIntent.Message,
                        -1,
                        groupParams,
                        contactLookupUri);
            });
        }

        // With a single unread conversation only its own notification is posted and no summary.
        if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
            return;
        }

        messageStyle.setSummaryText(contentText);

        // The stream's notification attribute is used as the sound only below API 26; on newer
        // versions the channel decides.
        final String notificationSoundUri = Types.toString(messageEvent.getStream().getAttribute("notification"));
        final Uri sound = Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationSoundUri != null
                ? Uri.parse(notificationSoundUri) : null;

        final GroupParams summaryGroupParams = new NotificationFactory.GroupParams(
                MESSAGE_GROUP_NAME,
                null,
                true
        );
        final String contactLookupUri;
        if (user.contactId != null && user.contactId.source == ContactSource.ADDRESS_BOOK) {
            contactLookupUri = ContactsUtil.getLookupUri(user.contactId.id);
        } else {
            contactLookupUri = null;
        }

        final Intents intents = new Intents(
                openConversationIntentBase,
                null, null);
        // The summary is posted under the caller's type, with the total unread count as its number
        // and the summary flag set in the group parameters.
        mImageLoader.loadNotificationAvatar(user, false, bitmap -> {
            Bitmap avatarBitmap = bitmap;
            if (avatarBitmap == null) {
                avatarBitmap = AvatarDrawable.getDefaultNotificationBitmap(uri, user.getCurrentTransportUri(), mNotificationIconSize);
            }

            showMessageNotification(
                    accountId,
                    intents,
                    chatNameForNotification,
                    contentText,
                    contentText,
                    messageStyle,
                    conversationNotificationBaseActions,
                    -1,
                    sound, // sound
                    showNotificationEvent,
                    avatarBitmap,
                    messageIcon,
                    ongoing,
                    true,
                    priority,
                    NotificationCompat.CATEGORY_MESSAGE,
                    SoftphoneChannelIntent.Message,
                    totalMessageCount, summaryGroupParams,
                    contactLookupUri);
        });
    }

    @Override
    public void showPushCallNotification(String message) {
        // Delegates with no style, so the notification shows only the plain text.
        showPushCallNotificationWithStyle(message, null);
    }

    @Override
    public void showPushCallNotificationWithStyle(String message, @Nullable NotificationCompat.Style style) {
        // Posted under the Push type on the CallPush channel with a null activity action.
        showNotificationPointingToHomeActivity(message, NotificationType.Push, SoftphoneChannelIntent.CallPush, null, style);
    }

    @Override
    public void tryShowNotificationForPushAlert(PushAlert pushAlert) {
        final String accountSelector = pushAlert.getSelector();
        final String accountId;
        if (accountSelector != null) {
            @Nullable
            String accountIdProvider = Instance.Registration.getAccountIdForSelector(accountSelector);
            if (accountIdProvider == null) {
                // This is not our account, we don't have to do anything about it.
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
                return;
            }
            accountId = accountIdProvider;
        } else {
            accountId = null;
        }
        switch (pushAlert.getType()) {
            // Shown only with a resolved account whose answered-elsewhere option is on, so an
            // alert without a selector never shows it.
            case CALL_ANSWERED_ELSEWHERE:
                // If the user does not have this notification setting enabled, we do not show a notification
                if (accountId != null && isNotifyCallAnsweredElsewhereEnabled(accountId)) {
                    showNotificationPointingToHomeActivity(
                            pushAlert.getMessage(),
                            NotificationType.CallIncomingAnsweredElsewhere,
                            SoftphoneChannelIntent.CallIncoming,
                            "cz.dorvezo.softphone.MISSED_CALL",
                            new BigTextStyle()
                                    .bigText(pushAlert.getMessage()));
                }
                break;
            case CALL_MISSED:
                // Missed-call alerts are not shown here; their data is wrapped as a pushMessage
                // XML document and handed to the push handler, with the flag true only when the
                // alert priority equals 1.
                Instance.Notifications.Push.handle(
                        Xml.toXml("pushMessage", pushAlert.getData()),
                        pushAlert.getPriority() == 1);
                break;
            default:
                // Any other alert type becomes a push call notification whose expanded view shows
                // the full message.
                showPushCallNotificationWithStyle(pushAlert.getMessage(), new BigTextStyle()
                        .bigText(pushAlert.getMessage()));
                break;
        }
    }

    @Override
    public void showSimpleNotificationWithText(Context context, NotificationEmitter.Type type, String message, @DrawableRes int icon) {
        // Built with the caller's context and posted directly through the emitter rather than
        // through showNotificationType.
        Notification notification = buildNotificationPointingToHomeActivity(context, mChannelManager, message, icon);

        mEmitter.show(type, notification);
    }

    @Override
    public void updateStatusNotification() {
        final int iconId = R.drawable.account_status_none;
        String message;
        final Notification notification;

        if (!Instance.isInitialized()) {
            message = AndroidUtil.getResources().getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            message = AndroidUtil.getResources().getString(R.string.exiting);
        } else {
            int totalAccountCount = Instance.Registration.getAccountCount();
            final int[] enabledAccounts = Instance.Registration.getEnabledAccountIndexes();

            if (totalAccountCount == 0) {
                // No accounts!
                message = AndroidUtil.getResources().getString(R.string.registration_state_no_account);
            } else if (!IncomingCallsMode.isIncomingCallsEnabled() || enabledAccounts.length == 0) {
                // Incoming calls are disabled or no account is enabled
                message = AndroidUtil.getResources().getString(R.string.app_ready);
            } else {
                // Otherwise show the status of the default account
                String accountId = Instance.Registration.getDefaultAccountId();
                // Without a default account a failure is logged and no status update is posted.
                if (accountId == null) {
                    LOG.fail("No default account?");
                    return;
                }
                int accountIndex = Instance.Registration.getAccountIndex(accountId);
                RegistrationState registrationState = Instance.Registration.getRegistrationState(accountIndex);
                // The account-specific path builds and posts its own notification, so this method
                // returns without reaching the generic one below.
                showAccountStatusNotification(accountId, registrationState);
                return;
            }
        }

        notification = createStatusNotification(
                this,
                message,
                iconId,
                -1,
                /* keepAwake */ false);
        // Icon level -1 and keepAwake false are used for every generic status message.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    /**
     * An unknown account id posts nothing. The account title is included only when the state is
     * not None: a title "Work" gives status_format with "Work" and the state label, while state
     * None shows the label alone.
     */
    private void showAccountStatusNotification(String accountId, RegistrationState state) {
        final int iconLevel = -1;
        int iconId;
        String message;
        boolean keepAwake;
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return;
        }
        String accountName = (state != RegistrationState.None ? account.getString("title") : "");
        String registrationStateText = Utils.getRegistrationStateLabel(account, state);
        iconId = Utils.getRegistrationStateIcon(state);

        message = (!TextUtils.isEmpty(accountName)
                ? AndroidUtil.getResources().getString(R.string.status_format, accountName, registrationStateText)
                : registrationStateText);

        // Keep-awake reflects whether any account, not only this one, is configured to keep the
        // device awake.
        keepAwake = IncomingCallsMode.isAnyAccountKeepAwake();

        final Notification notification = createStatusNotification(this, message, iconId, iconLevel, keepAwake);
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public void showCallAnsweredElseWhereNotification(CallEvent callEvent) {
        // Uses the option with a null account id. Known contacts are named by display name, others
        // by their transport URI.
        if (isNotifyCallAnsweredElsewhereEnabled(null)) {
            final StreamParty user = callEvent.getRemoteUser().toStreamParty();
            final String displayName;
            if (user.contactId != null) {
                displayName = user.displayName;
            } else {
                displayName = user.getCurrentTransportUri();
            }
            final String text = AndroidUtil.getResources().getString(R.string.incoming_call_answered_elsewhere, displayName);
            showNotificationPointingToHomeActivity(
                    text,
                    NotificationType.CallIncomingAnsweredElsewhere,
                    SoftphoneChannelIntent.CallIncoming,
                    "cz.dorvezo.softphone.MISSED_CALL",
                    new BigTextStyle().bigText(text));
        }
    }

    /**
     * Shared helper for simple informational notifications: opens HomeActivity with the given
     * action, uses the app icon as large icon, does not alert and posts at default priority.
     */
    private void showNotificationPointingToHomeActivity(String text, NotificationEmitter.Type type, ChannelIntent channelIntent, String action, @Nullable NotificationCompat.Style style) {
        final Intents intents = new Intents(
                getIntentForActivity(AndroidUtil.getContext(), HomeActivity.class, action),
                null,
                null);

        final int iconRes = R.drawable.icon_notification;
        // The same drawable serves as both the small icon and the bitmap large icon.
        final Bitmap iconBitmap = getBitmap(iconRes);
        final Notification notification = buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                getApplicationName(),
                text,
                text,
                style,
                null,
                -1,
                null,
                iconBitmap,
                iconRes,
                /* ongoing */ false,
                /* alert */ false,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                channelIntent,
                -1,
                null,
                null
        );

        showNotificationType(type, notification);
    }

    @Override
    public void updateVoicemailNotification(AccountXml account, Voicemail.Record record) {
        // A null record or zero new messages hides the voicemail notification instead of posting
        // one.
        if (record == null || record.newMessages == 0) {
            cancelNotificationType(NotificationType.Voicemail);
        } else {
            final Intents intents = new Intents(
                    getIntentForActivity(AndroidUtil.getContext(), HomeActivity.class, null),
                    null,
                    null);

            // With 3 new and 5 old messages the text is voice_mail_notification formatted with the
            // account title, 3 and 5, and the notification number is 3.
            String message = AndroidUtil.getResources().getString(R.string.voice_mail_notification,
                    account.getString("title"),
                    record.newMessages,
                    record.oldMessages);
            final Notification notification = buildNotificationFromArgumentList(
                    mChannelManager,
                    intents,
                    getApplicationName(),
                    message,
                    message,
                    new BigTextStyle().bigText(message),
                    null,
                    0,
                    null,
                    null,
                    R.drawable.ic_voicemail_black_36dp,
                    /* ongoing */ false,
                    /* alert */ true,
                    NotificationCompat.PRIORITY_DEFAULT,
                    null,
                    SoftphoneChannelIntent.VoiceMail,
                    record.newMessages,
                    null,
                    null
            );

            showNotificationType(NotificationType.Voicemail, notification);
        }
    }

    @Override
    public void showCallOnHoldNotification() {
        final Intents intents = new Intents(
                getIntentForActivity(AndroidUtil.getContext(), CallActivity.class, Intent.ACTION_MAIN),
                null,
                null);

        final int iconId = R.drawable.ic_notification_call;
        final Bitmap iconBitmap = getBitmap(R.drawable.icon_notification);

        final String message = AndroidUtil.getResources().getString(R.string.on_hold_automatically);
        // Posted with the bundled empty sound and priority 1, the value of PRIORITY_HIGH, on the
        // CallInProgress channel, without alerting.
        final Notification notification = buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                getApplicationName(),
                message,
                message,
                null,
                null,
                0,
                mDummySound,
                iconBitmap,
                iconId,
                /* ongoing */ false,
                /* alert */ false,
                1,
                null,
                SoftphoneChannelIntent.CallInProgress,
                -1,
                null,
                null);
        showNotificationType(NotificationType.CallPutOnHold, notification);
    }

    /**
     * Applies the account's message preview mode before building: none hides the title and avatar
     * and also content, posting under MessageGeneral; sender hides the content and trims actions;
     * full or any other value leaves everything as given.
     */
    private void showMessageNotification(String accountId,
                                         Intents intents,
                                         String title,
                                         String text,
                                         String bigText,
                                         @Nullable NotificationCompat.Style style,
                                         ArrayList<Action> actions,
                                         int styleLinesCount,
                                         Uri sound,
                                         NotificationEmitter.Type type,
                                         Bitmap largeIcon,
                                         @DrawableRes int smallIconResId,
                                         boolean ongoing,
                                         boolean alert,
                                         int priority,
                                         String category,
                                         ChannelIntent channel,
                                         int number, GroupParams groupParams, String lookupUri) {
        Type tryingType = type;
        Bitmap image = largeIcon;
        String description = text;
        String headingText = title;
        NotificationCompat.Style finalStyle = style;
        final String messagePreviewMode = getMessagePreviewMode(accountId);
        switch (messagePreviewMode) {
            // Falls through so none also gets all the content hiding of sender.
            case "none":
                // Neither the sender nor the content is shown
                tryingType = NotificationType.MessageGeneral;
                headingText = null;
                image = null;
                // fall through
            case "sender":
                // The content is not shown
                description = AndroidUtil.getResources().getString(R.string.messages_received);
                finalStyle = new NotificationCompat.InboxStyle()
                        .addLine(AndroidUtil.getResources().getString(R.string.messages_received));

                // Actions are recognised by their action_type extra: mark_read and view are kept
                // and the rest, such as reply, are dropped. The caller's list is modified in
                // place.
                if (actions != null) {
                    // Keep only the mark-read and view actions
                    Action markReadAction = null;
                    Action openConversationAction = null;
                    // First, find actions to keep
                    for (Action action : actions) {
                        final String actionType = action.getExtras().getString("action_type");
                        if (actionType == null) {
                            continue;
                        }
                        switch (actionType) {
                            case "mark_read":
                                markReadAction = action;
                                break;
                            case "view":
                                openConversationAction = action;
                                break;
                        }
                    }
                    // Then, remove all of them
                    actions.clear();
                    // And add back the selected ones
                    if (markReadAction != null) {
                        actions.add(markReadAction);
                    }
                    // When no view action was found one is created from the content intent, so
                    // every trimmed list ends with a view action; intents must be non-null here.
                    if (openConversationAction == null) {
                        openConversationAction = NotificationActionFactory.createMessageViewAction(Objects.requireNonNull(intents).contentIntent);
                    }
                    actions.add(openConversationAction);
                }
                break;

            case "full":
            default:
                break;
        }
        final Notification notification = buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                headingText,
                description,
                bigText,
                /* style */ finalStyle,
                actions,
                styleLinesCount,
                sound,
                image,
                smallIconResId,
                ongoing,
                alert,
                priority,
                category,
                channel,
                number,
                groupParams,
                lookupUri
        );
        // With preview mode none every conversation is posted under MessageGeneral, so they
        // replace one another.
        showNotificationType(tryingType, notification);
    }

    @Override
    public void cancelMessageNotification(String conversationStreamKey) {
        final Type notificationType = mMessageNotificationGroupsTypes.get(conversationStreamKey);
        if (notificationType != null) {
            mMessageNotificationGroupsTypes.remove(conversationStreamKey);
            cancelNotificationType(notificationType);
            if (mMessageNotificationGroupsTypes.isEmpty()) {
                cancelNotificationType(NotificationType.MessageGeneral);
                cancelNotificationType(NotificationType.MessageAutoHide);
            }
        }
    }

    @Override
    public void cancelAllMessageNotifications() {
        for (Type type : mMessageNotificationGroupsTypes.values()) {
            cancelNotificationType(type);
        }
        cancelNotificationType(NotificationType.MessageGeneral);
        cancelNotificationType(NotificationType.MessageAutoHide);
    }

    @Override
    public void onServiceStopped() {
        mListeners.clear();
        cancelRunningNotifications();
    }

    private void cancelRunningNotifications() {
        mEmitter.hide(NotificationType.CallInProgress);
    }

    @Override
    public Notification createStatusNotification(Context context,
                                                 String message,
                                                 @DrawableRes int iconRes,
                                                 int iconLevel,
                                                 boolean keepAwake) {
        // Delegates unchanged to the factory; updateStatusNotification and
        // showAccountStatusNotification both build their status notification here.
        return NotificationFactory.createStatusNotification(context, message, iconRes, iconLevel, keepAwake);
    }

    /**
     * Shows one notification per sender of the unread Chime chat messages
     * and a summary notification when there is more than one sender.
     */
    @Override
    public void showChimeChatMessageNotification(List<ChimeChatMessage> unreadMessageList, String chatName, Type notificationType) {
        // Groups messages by sender account id. The list must be non-empty, because the
        // single-sender branch reads its first element.
        final Context context = AndroidUtil.getContext();

        final Map<String, NotificationGroup> notificationGroups = new LinkedHashMap<>();
        final InboxStyle style = new NotificationCompat.InboxStyle();

        final Intents intents = new Intents(
                getIntentForActivity(context, MeetingActivity.class, "cz.dorvezo.softphone.CHIME_MESSAGE"),
                null,
                null);

        for (ChimeChatMessage unreadMessage : unreadMessageList) {
            // The sender's account id plays the role of the stream key for grouping and for the
            // dynamic notification type.
            final String messageStreamKey = unreadMessage.getSenderAccountId();
            final String displayNameNotification = unreadMessage.getDisplayName();

            final String abbreviatedMessage = MessageUtil.getAbbreviatedMessage(displayNameNotification, unreadMessage.getContent());

            final InboxStyle groupStyle;

            if (!notificationGroups.containsKey(messageStreamKey)) {
                groupStyle = new NotificationCompat.InboxStyle();
                // No stream party is stored, so each avatar is generated from the display name and
                // sender id.
                final NotificationGroup theGroup = new NotificationGroup(groupStyle, displayNameNotification, abbreviatedMessage, messageStreamKey, null);
                notificationGroups.put(messageStreamKey, theGroup);
            } else {
                final NotificationGroup theGroup = notificationGroups.get(messageStreamKey);
                theGroup.incrementCount();
                groupStyle = theGroup.getStyle();
            }

            // Every message adds one line to its sender's style and one to the summary style.
            groupStyle.addLine(abbreviatedMessage);

            style.addLine(abbreviatedMessage);
        }

        final String text;
        /*
         * The type of notification is defined by the number of conversations the notification wraps:
         *  - one conversation:
         *      - title: displayname of the conversation
         *      - text: the number of new messages in the conversations
         *
         *  - multiple conversations:
         *      - title: the chat name
         *      - text: the number of new messages in the conversations and the number of conversations the messages are from
         */
        final String title;
        final int conversationCount = notificationGroups.size();
        final int messagesCount = unreadMessageList.size();
        // With 6 messages from 3 senders the text is chime_meeting_msg_conversation formatted with
        // 6 and 3 under the chat name; with one sender it is the plural unread_messages_count with
        // 6 under that sender's display name.
        if (conversationCount > 1) {
            title = chatName;
            text = AndroidUtil.getResources().getString(R.string.chime_meeting_msg_conversation, messagesCount, conversationCount);
        } else {
            final ChimeChatMessage lastConversation = unreadMessageList.get(0);
            title = lastConversation.getDisplayName();
            text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, messagesCount, messagesCount);
        }

        // Cleared before refilling so only senders in this list are tracked for cancellation.
        mChimeMessageNotificationGroupsTypes.clear();
        for (Map.Entry<String, NotificationGroup> entry : notificationGroups.entrySet()) {
            final NotificationGroup group = entry.getValue();

            final NotificationEmitter.Type groupType = NotificationType.createDynamic(group.getStreamKey());
            mChimeMessageNotificationGroupsTypes.put(group.getStreamKey(), groupType);

            final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
            // Chime notifications always use a generated avatar; no image is loaded.
            final Bitmap avatarBitmapOfGroup = AvatarDrawable.getDefaultNotificationBitmap(group.getTitle(), group.getStreamKey(), mNotificationIconSize);
            final NotificationFactory.GroupParams groupParams = new NotificationFactory.GroupParams(
                    ChimeNotificationService.Companion.getCHIME_MESSAGE_GROUP_NAME(),
                    null,
                    false
            );

            // No actions and priority 0, the value of PRIORITY_DEFAULT, on the Chime message
            // channel.
            showNotificationType(groupType, NotificationFactory.buildNotificationFromArgumentList(
                    mChannelManager,
                    intents,
                    group.getTitle(),
                    group.getText(),
                    group.getText(),
                    group.getStyle(),
                    actions,
                    -1,
                    null,
                    avatarBitmapOfGroup,
                    R.drawable.ic_notification_message,
                    false,
                    true,
                    0,
                    NotificationCompat.CATEGORY_MESSAGE,
                    ChimeChannelIntent.Message,
                    -1,
                    groupParams,
                    null
            ));
        }

        // A single sender gets only its own notification and no summary.
        if (notificationGroups.size() == 1) {
            return;
        }

        style.setSummaryText(text);
        final NotificationFactory.GroupParams groupParams = new NotificationFactory.GroupParams(
                ChimeNotificationService.Companion.getCHIME_MESSAGE_GROUP_NAME(),
                null,
                true
        );

        // The summary is posted under the caller-supplied type, numbered with the total message
        // count.
        showNotificationType(notificationType,
                NotificationFactory.buildNotificationFromArgumentList(mChannelManager,
                        intents,
                        title,
                        text,
                        text,
                        style,
                        null,
                        -1,
                        null,
                        null,
                        R.drawable.ic_notification_message,
                        false,
                        true,
                        0,
                        NotificationCompat.CATEGORY_MESSAGE,
                        ChimeChannelIntent.Message,
                        unreadMessageList.size(),
                        groupParams,
                        null
                ));

    }

    @Override
    public void cancelAllChimeMessageNotifications() {
        // Also hides NotificationType.Chime besides every tracked sender type.
        for (Type type : mChimeMessageNotificationGroupsTypes.values()) {
            cancelNotificationType(type);
        }
        cancelNotificationType(NotificationType.Chime);
    }

    /**
     * Shows the notification in status bar
     *
     * @param type         The type of notification
     * @param notification The notification object
     */
    private void showNotificationType(Type type, Notification notification) {
        // Every show path in this class goes through here except showSimpleNotificationWithText,
        // which calls the emitter directly.
        mEmitter.show(type, notification);
    }

    /**
     * Cancel the specific notification from status bar
     *
     * @param type The type of notification
     */
    @Override
    public void cancelNotificationType(Type type) {
        mEmitter.hide(type);
    }

    /**
     * Cancel all notifications
     */
    @Override
    public void cancelAllNotifications() {
        mEmitter.hideAll();
    }

    public void updateNotificationChannel() {
        // Channels exist only on API 26 and above, so older versions have nothing to update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        mPushRegisterService.updateMessagingNotificationChannels();
    }

    /**
     * @return the ringtone URI that should be played by messaging notifications
     */
    private Uri getMessageNotificationTone() {
        // Uses the default account's text tone: none or "default" gives the system default
        // notification sound, "silent" gives null and any other resource is parsed as a URI.
        final String accountID = Instance.Registration.getDefaultAccountId();
        final RingtoneItem ringTone = RingtoneHandler.getInstance().getCurrentTextTone(accountID);
        if (ringTone == null || ringTone.getResource().equals("default")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (ringTone.getResource().equals("silent")) {
            return null;
        }
        return Uri.parse(ringTone.getResource().toString());
    }
}
