/*
 * Presents one message conversation: it holds the selected event stream and a MessageModel built
 * for it, and publishes both through LiveData for the view. Loading a stream replaces the model,
 * and event-change, contact-index and content-loading notifications are filtered to the current
 * stream before they are forwarded to that model. MessageHandler, obtained as a service, performs
 * content downloads and deletions, and its content-loading LiveData is observed from ON_CREATE to
 * ON_DESTROY. Most entry points return early while no model exists.
 */
package cz.dorvezo.softphone.message.mvxview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.message.MessageModel;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.MessagesDeleteDialog;
import cz.dorvezo.softphone.message.handler.ContentLoadingInfo;
import cz.dorvezo.softphone.message.handler.MessageHandler;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MessageDetailPresenter extends BaseObservablePresenterMvx<MessageDetailPresenter.Listener> implements Listeners.OnEventsChanged, Listeners.OnContactSourceIndexChanged, Observer<ContentLoadingInfo> {
    /**
     * Current stream; null before any load or after loading a null stream. It is set whenever a
     * model is created, so a non-null mMessageModel implies a non-null value here.
     */
    private final MutableLiveData<EventStream> mEventStream = new MutableLiveData<>();

    /**
     * Fed by the MessageModel through the setter reference passed at construction, so the model's
     * list changes reach observers of getEventListUpdates.
     */
    private final MutableLiveData<Boolean> mEventListUpdate = new MutableLiveData<>();

    private MessageModel mMessageModel;

    public MessageDetailPresenter(@NonNull LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    public interface Listener {}

    @Override
    public void onLifecycleEvent(@NonNull LifecycleOwner owner, Lifecycle.Event event) {
        // observeForever is not bound to a lifecycle, so the observer must be removed on
        // ON_DESTROY; otherwise the handler's LiveData would keep this presenter registered after
        // the screen is gone.
        switch (event) {
            case ON_CREATE:
                getService(MessageHandler.class)
                        .getContentLoading()
                        .observeForever(this);
                break;
            case ON_DESTROY:
                getService(MessageHandler.class)
                        .getContentLoading()
                        .removeObserver(this);
                break;
        }
    }

    @Nullable
    public EventStream getEventStream() {
        return mEventStream.getValue();
    }

    @NonNull
    public LiveData<EventStream> getEventStreamUpdates() {
        return mEventStream;
    }

    @NonNull
    public LiveData<Boolean> getEventListUpdates() {
        return mEventListUpdate;
    }

    /**
     * When no stream matches the key, returns without touching the current stream or model.
     */
    public void loadStream(@Nullable String streamKey) {
        final EventStream eventStream = EventStream.load(streamKey);
        if (eventStream == null)
            return;
        loadStream(eventStream);
    }

    public void loadStream(@Nullable EventStream stream) {
        // The old model is torn down before a new one takes its place, so at most one model is
        // live. A null stream therefore leaves no model and publishes null.
        if (mMessageModel != null) {
            mMessageModel.tearDown();
            mMessageModel = null;
        }
        if (stream != null) {
            // The model reports list updates through mEventListUpdate's setter. The stream value
            // is set before the first reload is started.
            mMessageModel = new MessageModel(stream, mEventListUpdate::setValue);
            mEventStream.setValue(stream);
            mMessageModel.reloadEvents();
        } else {
            mEventStream.setValue(null);
        }
    }

    public void requestDownloadContent(long eventId, @Nullable List<Long> attachmentIds, boolean downloadFirstFailingContent) {
        getService(MessageHandler.class).downloadContent(eventId, attachmentIds, downloadFirstFailingContent);
    }

    /**
     * Null until a stream has been loaded, and again after loading a null stream.
     */
    public MessageDetailMvx.ConversationListModel getModel() {
        return mMessageModel;
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        if (mMessageModel == null)
            return;
        // Changes are forwarded only when the changed streams include the one currently shown.
        if (MessageUtil.isStreamChanged(streams, mEventStream.getValue()))
            mMessageModel.onEventsChanged(events);
    }

    @Override
    public void onContactSourceIndexChanged(@NonNull ContactSource contactSource) {
        if (mMessageModel == null)
            return;

        final EventStream current = mEventStream.getValue();
        if (current == null)
            return;

        // Group streams keep their key. For a one-to-one stream the best match is recomputed after
        // contact data changes. Only a different key is published and pushed into the model, so an
        // unchanged match causes no update.
        if (!current.isGroupStream()) {
            final EventStream best = MessageUtil.matchStream(current);
            if (!current.key.equals(best.key)) {
                mEventStream.setValue(best);
                mMessageModel.refreshStream(best);
            }
        }
    }

    @Override
    public void onChanged(ContentLoadingInfo info) {
        notifyEventsContentLoading(info);
    }

    private void notifyEventsContentLoading(@NonNull ContentLoadingInfo info) {
        if (mMessageModel == null)
            return;

        // The content-loading map is keyed by event id, and those ids can belong to other
        // conversations, so they are filtered by a query on the current stream. Example: keys {5,
        // 9} with only 9 in this conversation yield eventIds [9].
        Long[] allContentLoadingEvents = info.getContentLoading()
                .keySet()
                .toArray(new Long[0]);

        if (allContentLoadingEvents.length == 0)
            return;

        EventFetchResult result = getEventFetchResult(allContentLoadingEvents);

        if (result.totalCount > 0) {
            long[] notifyChangedFor = new long[result.events.length];
            for (int i = 0; i < result.events.length; i++)
                notifyChangedFor[i] = result.events[i].getEventId();
            final ChangedEvents changedEvents = new ChangedEvents();
            changedEvents.many = false;
            changedEvents.eventIds = notifyChangedFor;

            mMessageModel.onEventsChanged(changedEvents);
        }
    }

    private EventFetchResult getEventFetchResult(Long[] allContentLoadingEvents) {
        // fetch information about the events and the messages
        final EventQuery eventQuery = new EventQuery();
        // requireNonNull cannot fail here: this is reached only while mMessageModel exists, and a
        // stream is always set alongside it. The query also restricts results to visible message
        // events.
        eventQuery.streamKey = Objects.requireNonNull(mEventStream.getValue()).key;
        eventQuery.hidden = false;
        eventQuery.eventType = MessageEvent.class;
        eventQuery.eventIds = allContentLoadingEvents;

        return Instance.Events.fetch(eventQuery);
    }

    /**
     * Picks the account to send from. With at most one account ready for messaging it uses the
     * default. Otherwise it uses the account of the last outgoing message, or else of the last
     * item in the list. Returns null when several accounts are ready, nothing was sent and the
     * list is empty; without a model it falls back to the default.
     */
    public String getRecentMessagingAccountId() {
        if (mMessageModel == null)
            return MessageUtil.getDefaultMessagingAccountId();

        MessageEvent event = mMessageModel.getLastOutgoingItem();
        String accountId = null;

        if (MessageUtil.getAccountIdsReadyForMessaging().length <= 1) {
            accountId = MessageUtil.getDefaultMessagingAccountId();
        } else if (event != null) {
            accountId = event.getAccountId();
        } else {
            if (mMessageModel.getCount() > 0) {
                accountId = mMessageModel.getItem(mMessageModel.getCount() - 1).getAccountId();
            }
        }

        return accountId;
    }

    /**
     * Dispatches on the operation's subtype; isChecked is passed on as the delete-for-everyone
     * choice.
     */
    public void deleteMessageEvents(MessagesDeleteDialog.DeleteOperation deleteOperation, boolean isChecked) {
        if (deleteOperation instanceof MessagesDeleteDialog.DeleteMessages)
            deleteMessageEvents(((MessagesDeleteDialog.DeleteMessages) deleteOperation).getMessageIds(), isChecked);
        if (deleteOperation instanceof MessagesDeleteDialog.DeleteAttachment) {
            MessagesDeleteDialog.DeleteAttachment deleteAttachment = (MessagesDeleteDialog.DeleteAttachment) deleteOperation;
            deleteMessageAttachment(deleteAttachment.getMessageId(), deleteAttachment.getAttachmentId(), isChecked);
        }
        if (deleteOperation instanceof MessagesDeleteDialog.DeleteStream)
            deleteMessageStream(((MessagesDeleteDialog.DeleteStream) deleteOperation).getStreamKey(), isChecked);
    }

    /**
     * Each delete helper follows the same order. It deletes remotely for everyone if that was
     * requested and is supported for these ids. Otherwise it deletes remotely for the user alone
     * if the handler supports that, and failing both it deletes on this device only.
     */
    private void deleteMessageEvents(@NonNull Set<Long> eventIds, boolean deleteForAll) {
        MessageHandler messageHandler = getService(MessageHandler.class);
        if (deleteForAll && messageHandler.isDeleteForAllSupported(eventIds))
            messageHandler.deleteMessagesRemotely(eventIds, true, null);
        else if (messageHandler.isDeleteForMeSupported())
            messageHandler.deleteMessagesRemotely(eventIds, false, null);
        else
            messageHandler.deleteMessagesLocally(eventIds);
    }

    private void deleteMessageAttachment(long eventId, long attachmentId, boolean deleteForAll) {
        MessageHandler messageHandler = getService(MessageHandler.class);
        if (deleteForAll && messageHandler.isDeleteForAllSupported(Collections.singleton(eventId)))
            messageHandler.deleteAttachmentRemotely(eventId, attachmentId, true, null);
        else if (messageHandler.isDeleteForMeSupported())
            messageHandler.deleteAttachmentRemotely(eventId, attachmentId, false, null);
        else
            messageHandler.deleteAttachmentLocally(eventId, attachmentId);
    }

    private void deleteMessageStream(@NonNull String streamKey, boolean deleteForAll) {
        MessageHandler messageHandler = getService(MessageHandler.class);
        // Streams use their own for-everyone support check rather than the per-message one.
        if (deleteForAll && messageHandler.isDeleteStreamsForAllSupported(Collections.singleton(streamKey)))
            messageHandler.deleteStreamRemotely(streamKey, true, null);
        else if (messageHandler.isDeleteForMeSupported())
            messageHandler.deleteStreamRemotely(streamKey, false, null);
        else
            messageHandler.deleteStreamLocally(streamKey);
    }
}
