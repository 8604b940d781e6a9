package cz.dorvezo.softphone.message.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.data.MsgDeleteData;
import cz.dorvezo.softphone.message.data.StreamDeleteData;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;
import cz.dorvezo.util.InternalLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The app's messaging service: sends messages (with attachments, through {@link MessageSender}), keeps drafts,
 * tells of incoming messages (through {@link MessageReceiver}), marks them read, deletes messages and streams,
 * downloads received attachments and passes the typing status (through {@link ComposingInfoHandler}).
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class MessageHandler extends ApplicationServices.ServiceImpl implements ApplicationServices.Service, Listeners.OnEventsChanged {
    /** the account setting of the remote deletion the messaging server supports: "me", or "all" (for all parties too) */
    private static final String MESSAGE_DELETION = "messageDeletion";

    public interface OnDraftSavedCallback {
        void onDraftSaved();
    }

    public interface OnMessageSendingListener {
        void onMessageEnqueued(String streamKey, long eventId);

        void onMessageSent(MessageEvent messageEvent);

        void onMessageSendFailed(String streamKey, long eventId, String error);
    }

    /**
     * Tells whether a deletion was handed to the messaging server.
     */
    public interface OnDeleteCallback {
        void onDeleteRequested(boolean requested);
    }

    private final MessageSender mMessageSender = new MessageSender();
    private final MessageReceiver mMessageReceiver = new MessageReceiver();
    private ComposingInfoHandler mComposingInfoHandler;
    private final MutableLiveData<List<MessageEvent>> mIncomingMessages = new MutableLiveData<>();
    /**
     * Starts with an empty ContentLoadingInfo, so getValue() in updateContentLoading is never
     * null.
     */
    private final InternalLiveData<ContentLoadingInfo> mContentLoading = new InternalLiveData<>(new ContentLoadingInfo());
    /** the incoming messages already told of */
    private final Set<Long> mKnownIncoming = new HashSet<>();
    private SDKListenersService mSDKListenersService;

    @Override
    public void acquireDependencies(@NonNull ServiceResolver<ApplicationServices.Service> resolver) {
        super.acquireDependencies(resolver);
        mSDKListenersService = resolver.getService(SDKListenersService.class);
    }

    @Override
    public void onServiceStarted() {
        mComposingInfoHandler = new ComposingInfoHandler();
        // observeForever has no lifecycle to end it, so removal is registered below to run when
        // the service stops.
        mIncomingMessages.observeForever(mMessageReceiver);
        disposeWhenStopped(mSDKListenersService.register(this));
        disposeWhenStopped(Disposable.fromRunnable(() -> mIncomingMessages.removeObserver(mMessageReceiver)));
    }

    @Override
    public void onEventsChanged(ChangedEvents events, ChangedStreams streams) {
        // All handlers run in the posted task, in this order; content loading is settled before
        // new incoming messages are published.
        AndroidUtil.handler.post(() -> {
            mMessageSender.onEventsChanged(events, streams);
            mMessageReceiver.onEventsChanged(streams);
            // Null until onServiceStarted.
            if (mComposingInfoHandler != null) {
                mComposingInfoHandler.onComposingInfoChanged();
            }
            updateContentLoading(events);
            final List<MessageEvent> incoming = getNewIncomingMessages(events);
            if (!incoming.isEmpty()) {
                mIncomingMessages.setValue(incoming);
            }
        });
    }

    /**
     * @return the changed incoming messages not told of before
     */
    private List<MessageEvent> getNewIncomingMessages(ChangedEvents events) {
        final List<MessageEvent> incoming = new ArrayList<>();
        // A "many" change lists no ids: such a batch reports nothing and marks nothing as known.
        if (events.many || events.eventIds.length == 0) {
            return incoming;
        }
        final EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.directionMask = Event.DIRECTION_INCOMING;
        // The query takes boxed ids, so the long[] is boxed to Long[].
        query.eventIds = Arrays.stream(events.eventIds).boxed().toArray(Long[]::new);
        for (Event event : Instance.Events.fetch(query).events) {
            // add() returns false for a known id, so a message that changes again, for example
            // when read, is not reported twice.
            if (mKnownIncoming.add(event.getEventId())) {
                incoming.add((MessageEvent) event);
            }
        }
        return incoming;
    }

    // ---- sending and drafts

    /**
     * Sends the text and media to the stream; an empty text without media is not sent.
     *
     * @param accountId the account to send through, null for the stream's
     */
    public void sendMessage(String text, String streamKey, @Nullable String accountId, @Nullable DialActionSet extras,
                            @Nullable List<GalleryItem> galleryItems, @Nullable OnMessageSendingListener listener) {
        mMessageSender.sendMessage(text, streamKey, accountId, extras, galleryItems, listener);
    }

    public void forwardMessages(Set<Long> eventIds, List<EventStream> streams) {
        mMessageSender.forwardMessages(eventIds, streams);
    }

    public boolean isForwardAvailable(Set<Long> eventIds) {
        return mMessageSender.isForwardAvailable(eventIds);
    }

    public boolean isMessageProcessing(String streamKey) {
        return mMessageSender.isMessageProcessing(streamKey);
    }

    public LiveData<Map<String, String>> getStreamKeyChanges() {
        return mMessageSender.getStreamKeyChanges();
    }

    public void saveDraft(String streamKey, String body, @Nullable List<GalleryItem> galleryItems, @Nullable OnDraftSavedCallback callback) {
        mMessageSender.saveDraft(streamKey, body, galleryItems, callback);
    }

    @Nullable
    public DraftData loadDraftData(String streamKey) {
        return mMessageSender.loadDraftData(streamKey);
    }

    public void clearDraft(String streamKey) {
        mMessageSender.clearDraft(streamKey);
    }

    // ---- reading

    /**
     * Marks the messages of the stream read.
     */
    public void markMessagesRead(String streamKey) {
        mMessageReceiver.markMessagesRead(streamKey, null);
    }

    /**
     * Marks the messages of the stream up to the time read.
     */
    public void markMessagesRead(String streamKey, Timestamp timestamp) {
        mMessageReceiver.markMessagesRead(streamKey, timestamp);
    }

    public void markMessagesRead(List<String> streamKeys) {
        mMessageReceiver.markMessagesRead(streamKeys);
    }

    public void markAllMessagesRead() {
        mMessageReceiver.markAllMessagesRead();
    }

    public void clearMessageNotifications() {
        mMessageReceiver.clearMessageNotifications();
    }

    // ---- typing

    public LiveData<TypingStatusInfo> getTypingStatus() {
        // Valid only after onServiceStarted; before that mComposingInfoHandler is null.
        return mComposingInfoHandler.getTypingStatus();
    }

    /**
     * Tells the parties of the stream whether the user is writing.
     */
    public void sendComposingMessage(String streamKey, boolean active) {
        mComposingInfoHandler.sendComposingMessage(streamKey, active);
    }

    // ---- received content

    public LiveData<ContentLoadingInfo> getContentLoading() {
        return mContentLoading;
    }

    /**
     * Downloads the content of the message's attachments that is not here yet.
     *
     * @param attachmentIds the attachments to download, null for all
     * @param downloadFirstFailingContent download only the first attachment without content
     */
    public void downloadContent(long eventId, @Nullable List<Long> attachmentIds, boolean downloadFirstFailingContent) {
        final MessageEvent event = MessageUtil.getMessageEventById(eventId);
        if (event == null) {
            return;
        }
        final Set<Integer> positions = new HashSet<>();
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            final EventAttachment attachment = event.getAttachmentAt(i);
            // && binds tighter than ||: skips attachments that already have content, and those not
            // asked for when a list is given.
            if (attachment.isContentAvailable() || attachmentIds != null && !attachmentIds.contains(attachment.getId())) {
                continue;
            }
            positions.add(i);
            // With the flag only the first missing one is taken: if attachment 0 has content and 1
            // and 2 do not, positions is {1}.
            if (downloadFirstFailingContent) {
                break;
            }
        }
        if (positions.isEmpty()) {
            return;
        }
        // Recorded before the downloads start, so a change they cause finds the entry; this
        // replaces any earlier entry for the same message.
        mContentLoading.updateValue(info -> info.getContentLoading().put(eventId, positions));
        for (int position : positions) {
            Instance.Events.downloadAttachment(event, event.getAttachmentAt(position).getId());
        }
    }

    /**
     * Ends the loading of the messages the change touched: their downloads ended, with the content or without.
     */
    private void updateContentLoading(ChangedEvents events) {
        final Map<Long, Set<Integer>> loading = mContentLoading.getValue().getContentLoading();
        if (loading.isEmpty()) {
            return;
        }
        final Set<Long> changed = new HashSet<>();
        for (long eventId : events.eventIds) {
            changed.add(eventId);
        }
        // A "many" change clears all entries because it does not say which messages changed. Any
        // change to a loading message ends its loading: loading {5, 7} with a change to 7 leaves
        // {5}.
        if (events.many || loading.keySet().stream().anyMatch(changed::contains)) {
            mContentLoading.updateValue(info -> info.getContentLoading().keySet().removeIf(eventId -> events.many || changed.contains(eventId)));
        }
    }

    // ---- deleting

    /**
     * @return whether the messaging server of the default messaging account can delete messages for this user
     */
    public boolean isDeleteForMeSupported() {
        final String accountId = MessageUtil.getDefaultMessagingAccountId();
        // Either "me" or "all" counts as support.
        return accountId != null && getMessageDeletion(accountId) != null;
    }

    /**
     * @return whether all the messages are sent ones whose accounts' messaging servers can delete them for all parties
     */
    public boolean isDeleteForAllSupported(Set<Long> eventIds) {
        if (eventIds.isEmpty()) {
            return false;
        }
        for (long eventId : eventIds) {
            final MessageEvent event = MessageUtil.getMessageEventById(eventId);
            // Only sent outgoing messages qualify, each checked against its own account's setting,
            // not the default account's.
            if (event == null || event.getDirection() != Event.DIRECTION_OUTGOING || event.getResult() != MessageEvent.RESULT_SENT
                    || !"all".equals(getMessageDeletion(event.getAccountId()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the streams' messages can be deleted for all parties: each stream holds messages and all its
     * sent ones can be
     */
    public boolean isDeleteStreamsForAllSupported(Set<String> streamKeys) {
        for (String streamKey : streamKeys) {
            final EventQuery query = new EventQuery();
            query.eventType = MessageEvent.class;
            query.streamKey = streamKey;
            query.directionMask = Event.DIRECTION_OUTGOING;
            final Set<Long> outgoing = new HashSet<>();
            for (Event event : Instance.Events.fetch(query).events) {
                outgoing.add(event.getEventId());
            }
            // A stream with no outgoing messages gives an empty set, which isDeleteForAllSupported
            // rejects, so the whole answer is false.
            if (!isDeleteForAllSupported(outgoing)) {
                return false;
            }
        }
        // No streams at all also gives false.
        return !streamKeys.isEmpty();
    }

    @Nullable
    private static String getMessageDeletion(String accountId) {
        final String deletion = accountId == null || Instance.Registration.getAccount(accountId) == null
                ? null : Instance.Registration.getAccount(accountId).getString(MESSAGE_DELETION);
        // Any other value, including null or a different letter case, counts as no support.
        return "me".equals(deletion) || "all".equals(deletion) ? deletion : null;
    }

    /**
     * Asks the messaging server to delete the messages, for this user or for all parties; they go from here too.
     */
    public void deleteMessagesRemotely(Set<Long> eventIds, boolean forAll, @Nullable OnDeleteCallback callback) {
        final List<MsgDeleteData> data = new ArrayList<>();
        for (long eventId : eventIds) {
            final MessageEvent event = MessageUtil.getMessageEventById(eventId);
            // Messages not found are skipped; the callback reports true only when at least one was
            // sent to the server.
            if (event != null) {
                data.add(new MsgDeleteData(event, -1, true));
            }
        }
        if (!data.isEmpty()) {
            Instance.Events.delete(data.toArray(new MsgDeleteData[0]), forAll);
        }
        if (callback != null) {
            callback.onDeleteRequested(!data.isEmpty());
        }
    }

    public void deleteMessagesLocally(Set<Long> eventIds) {
        Instance.Events.remove(eventIds.stream().mapToLong(Long::longValue).toArray());
    }

    /**
     * Asks the messaging server to delete an attachment of the message, for this user or for all parties.
     */
    public void deleteAttachmentRemotely(long eventId, long attachmentId, boolean forAll, @Nullable OnDeleteCallback callback) {
        final MessageEvent event = MessageUtil.getMessageEventById(eventId);
        if (event != null) {
            Instance.Events.delete(new MsgDeleteData[]{new MsgDeleteData(event, attachmentId, true)}, forAll);
        }
        if (callback != null) {
            callback.onDeleteRequested(event != null);
        }
    }

    /**
     * Deletes an attachment of the message here: its content and its place in the message.
     */
    public void deleteAttachmentLocally(long eventId, long attachmentId) {
        final MessageEvent event = MessageUtil.getMessageEventById(eventId);
        if (event == null) {
            return;
        }
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            final EventAttachment attachment = event.getAttachmentAt(i);
            if (attachment.getId() == attachmentId) {
                // If the file cannot be deleted the message is left unchanged, so the attachment
                // is not dropped while its file remains. Only the first matching attachment is
                // handled.
                if (attachment.isContentAvailable() && !attachment.getContent().delete()) {
                    return;
                }
                event.removeAttachment(attachmentId);
                // Stores the message without the removed attachment.
                Instance.Events.update(event);
                return;
            }
        }
    }

    /**
     * Asks the messaging server to delete the stream, for this user or for all parties.
     */
    public void deleteStreamRemotely(String streamKey, boolean forAll, @Nullable OnDeleteCallback callback) {
        final EventStream stream = EventStream.load(streamKey);
        if (stream != null) {
            Instance.Events.delete(new StreamDeleteData(stream, true), forAll);
        }
        if (callback != null) {
            callback.onDeleteRequested(stream != null);
        }
    }

    /**
     * Deletes the stream here, with its messages and draft.
     */
    public void deleteStreamLocally(String streamKey) {
        // A null key fails here with a NullPointerException before anything is removed.
        Instance.Events.removeStream(Objects.requireNonNull(streamKey));
    }
}
