/*
 * Sends outgoing messages, forwards existing ones and saves per-stream drafts, copying picked
 * gallery items into attachment files through WorkManager jobs before posting or saving. A request
 * builds a MessageEvent with initMessageEvent and queues one job per attachment in addAttachments.
 * An AttachmentsObserver waits until every job has finished, drops the attachments whose job did
 * not succeed, and then posts the event or stores it as a draft. Two shared live-data holders
 * record what is still in flight per stream key, and PostObserver instances re-read their event's
 * result each time mMessagesProcessing notifies, whether the poke comes from onEventsChanged or
 * from attachment progress.
 */
package cz.dorvezo.softphone.message.handler;

import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.InternalLiveData;
import cz.dorvezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class MessageSender {
    private static final Log LOG = new Log(MessageSender.class);

    /**
     * Outgoing events posted by sendMessage that still await a result. Observers are notified even
     * when the value itself is unchanged, so notifyObservers is used as a signal for each
     * PostObserver to re-read its event's result.
     */
    private final InternalLiveData<ProcessingInfo> mMessagesProcessing = new InternalLiveData<>(new ProcessingInfo());

    /**
     * Drafts being saved. While a stream key has an entry here, saveDraft and clearDraft return
     * immediately for that key.
     */
    private final InternalLiveData<ProcessingInfo> mDraftsProcessing = new InternalLiveData<>(new ProcessingInfo());

    /**
     * Holds the last non-empty streamKeyChanges map received in onEventsChanged, passed on as
     * received; empty or null maps are never published.
     */
    private final MutableLiveData<Map<String, String>> mStreamKeyChanges = new MutableLiveData<>(new HashMap<>());

    LiveData<ProcessingInfo> getMessagesProcessing() {
        return mMessagesProcessing;
    }

    LiveData<ProcessingInfo> getDraftsProcessing() {
        return mDraftsProcessing;
    }

    LiveData<Map<String, String>> getStreamKeyChanges() {
        return mStreamKeyChanges;
    }

    /**
     * A null key returns false without reading the holder; the same applies to isDraftsProcessing
     * below.
     */
    boolean isMessageProcessing(String streamKey) {
        return streamKey != null && mMessagesProcessing.getValue().hasEvents(streamKey);
    }

    boolean isDraftsProcessing(String streamKey) {
        return streamKey != null && mDraftsProcessing.getValue().hasEvents(streamKey);
    }

    private void setMessageProcessing(MessageEvent event) {
        mMessagesProcessing.updateValue(value -> value.addEvent(event));
    }

    /**
     * Updates only when the key has entries, so a removal for an unknown key causes no update.
     */
    private void removeMessageProcessing(String streamKey, MessageEvent event) {
        if (mMessagesProcessing.getValue().hasEvents(streamKey)) {
            mMessagesProcessing.updateValue(value -> value.removeEvent(streamKey, event));
        }
    }

    /**
     * The draft setters are synchronized on this sender, unlike the message setters above.
     */
    private synchronized void setDraftProcessing(MessageEvent event) {
        mDraftsProcessing.updateValue(value -> value.addEvent(event));
    }

    private synchronized void removeDraftProcessing(String streamKey) {
        mDraftsProcessing.updateValue(value -> value.removeEvents(streamKey));
    }

    /**
     * A null streamKeys list returns before the key-change map is looked at, so key changes
     * arriving with it are not published. Observers are notified once for every listed key that
     * has pending events, so one change can notify them several times.
     */
    void onEventsChanged(ChangedEvents change, ChangedStreams changedStreams) {
        if (changedStreams.streamKeys == null) return;
        for (String streamKey : changedStreams.streamKeys) {
            if (mMessagesProcessing.getValue().hasEvents(streamKey)) {
                mMessagesProcessing.notifyObservers();
            }
        }
        if (changedStreams.streamKeyChanges != null && !changedStreams.streamKeyChanges.isEmpty()) {
            mStreamKeyChanges.setValue(changedStreams.streamKeyChanges);
        }
    }

    /**
     * Builds an outgoing event bound to the stream, with each party not marked as the local user
     * added as a remote user. With a null stream, setStream receives null and no remote users are
     * added.
     */
    private MessageEvent initMessageEvent(EventStream eventStream) {
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setStream(eventStream);
        addRemoteUsers(messageEvent, eventStream);
        messageEvent.setDirection(Event.DIRECTION_OUTGOING);
        return messageEvent;
    }

    /**
     * The recipient list is cleared first, so each call replaces the remote users instead of
     * adding duplicates. A party counts as remote when its "isMe" attribute is empty or missing.
     */
    private void addRemoteUsers(MessageEvent outgoing, EventStream eventStream) {
        if (eventStream != null) {
            outgoing.clearRemoteUsers();
            for (int i = 0; i < eventStream.getStreamPartyCount(); i++) {
                StreamParty streamParty = eventStream.getStreamParty(i);
                if (TextUtils.isEmpty(streamParty.getAttribute("isMe"))) {
                    outgoing.addRemoteUser(streamParty.toRemoteUser());
                }
            }
        }
    }

    /**
     * A save for a stream whose previous save is still running is dropped without a callback. body
     * must be non-null because it is trimmed.
     */
    void saveDraft(String streamKey, String body, List<GalleryItem> galleryItems, MessageHandler.OnDraftSavedCallback onDraftSavedCallback) {
        if (isDraftsProcessing(streamKey)) return;
        final MessageEvent messageEvent = initMessageEvent(EventStream.load(streamKey));
        setDraftProcessing(messageEvent);
        messageEvent.setBody(body.trim());
        // Null either when no items were given or when addAttachments could prepare none of them;
        // in both cases the draft is stored at once.
        LiveData<List<WorkInfo>> attachmentsResults = galleryItems == null || galleryItems.isEmpty()
                ? null : addAttachments(messageEvent, galleryItems);
        if (attachmentsResults == null) {
            // The old draft is removed before the new one is saved, so each stream keeps a single
            // draft.
            Instance.Events.removeDraft(streamKey);
            Instance.Events.saveDraft(messageEvent);
            removeDraftProcessing(streamKey);
            if (onDraftSavedCallback != null) onDraftSavedCallback.onDraftSaved();
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.message_saved_in_draft));
            return;
        }
        // observeForever has no lifecycle owner, so onComplete must remove the observer itself, or
        // it stays registered.
        attachmentsResults.observeForever(new AttachmentsObserver() {
            @Override
            public void onAttached(int index, boolean isError) {

            }

            @Override
            public void onComplete() {
                attachmentsResults.removeObserver(this);
                if (!mErrors.isEmpty()) {
                    // Failed indexes are handled from the highest down, so removing an attachment
                    // never shifts a position still to be read. For example, with errors {1, 3}
                    // out of four attachments, 3 is removed and then 1; removing 1 first would
                    // make position 3 point past the end.
                    mErrors.sort(Collections.reverseOrder());
                    for (int index : mErrors) {
                        EventAttachment attachment = messageEvent.getAttachmentAt(index);
                        if (attachment.getContent() != null) {
                            FileStorageManager.getInstance().delete(attachment.getContent());
                        }
                        messageEvent.removeAttachment(attachment.getId());
                    }
                }
                Instance.Events.removeDraft(streamKey);
                Instance.Events.saveDraft(messageEvent);
                removeDraftProcessing(streamKey);
                if (onDraftSavedCallback != null) onDraftSavedCallback.onDraftSaved();
                ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.message_saved_in_draft));
            }
        });
    }

    /**
     * Rebuilds the body and gallery items from the stored draft; returns null when the stream has
     * no draft. Attachments whose file has no Uri are skipped, and each kept attachment must have
     * a content type, or requireNonNull throws.
     */
    DraftData loadDraftData(String streamKey) {
        MessageEvent draft = (MessageEvent) Instance.Events.fetchDraft(streamKey);
        if (draft == null) {
            return null;
        }
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        for (int i = 0; i < draft.getAttachmentCount(); i++) {
            EventAttachment attachment = draft.getAttachmentAt(i);
            Uri uri = FileStorageManager.getInstance().getUri(attachment.getContent());
            if (uri != null) {
                galleryItems.add(new GalleryItem(uri, Objects.requireNonNull(attachment.getContentType())));
            }
        }
        return new DraftData(draft.getBody(), galleryItems);
    }

    /**
     * Does nothing while a draft save for the key is running; otherwise it drops any
     * draft-processing entry for the key and deletes the stored draft.
     */
    void clearDraft(String streamKey) {
        if (isDraftsProcessing(streamKey)) {
            return;
        }
        removeDraftProcessing(streamKey);
        Instance.Events.removeDraft(streamKey);
    }

    /**
     * Creates one attachment and one work request per usable gallery item, and starts all requests
     * side by side in a single continuation. Items with no content file or no Uri are skipped
     * without a request. item_index is the request count so far, so it equals the attachment's
     * position in the event: with items 0, 1 and 2 where item 1 is skipped, item 2 gets index 1.
     */
    private LiveData<List<WorkInfo>> addAttachments(MessageEvent messageEvent, List<GalleryItem> galleryItems) {
        if (galleryItems == null || galleryItems.isEmpty()) return null;
        ArrayList<OneTimeWorkRequest> requests = new ArrayList<>();
        FileStorage fileStorage = FileStorageManager.getInstance();
        for (int i = 0; i < galleryItems.size(); i++) {
            GalleryItem galleryItem = galleryItems.get(i);
            EventAttachment attachment = initAttachment(galleryItem);
            if (attachment == null) {
                continue;
            }
            Uri attachmentUri = fileStorage.createUri(attachment.getContent());
            if (attachmentUri == null) {
                continue;
            }
            Uri networkThumbnailUri = fileStorage.createUri(attachment.getNetworkThumbnail());
            Uri localThumbnailUri = fileStorage.createUri(attachment.getLocalThumbnail());
            // The job receives the source Uri, MIME type, position and target Uris. A thumbnail
            // key holds null when no thumbnail file was created for it.
            Data data = new Data.Builder()
                    .putString("file_uri", galleryItems.get(i).getUri().toString())
                    .putString("mimeType", attachment.getContentType())
                    .putInt("item_index", requests.size())
                    .putString("attachment_uri", attachmentUri.toString())
                    .putString("attachment_network_thumb_uri", networkThumbnailUri != null ? networkThumbnailUri.toString() : null)
                    .putString("attachment_local_thumb_uri", localThumbnailUri != null ? localThumbnailUri.toString() : null)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AttachmentWorker.class)
                    .setInputData(data)
                    .build();
            requests.add(request);
            messageEvent.addAttachment(attachment);
        }
        if (requests.isEmpty()) return null;
        WorkContinuation workContinuation = WorkManager.getInstance(AndroidUtil.getContext()).beginWith(requests);
        // The live data is taken from the continuation before enqueue, so its observer can see
        // every state change of these jobs.
        LiveData<List<WorkInfo>> attachmentsResults = workContinuation.getWorkInfosLiveData();
        workContinuation.enqueue();
        return attachmentsResults;
    }

    /**
     * Virtual files take their MIME type, extension and name from the FileUtil virtual-file
     * helpers. Other files prefer the gallery item's MIME type and media type and fall back on the
     * Uri. A missing MIME type or filename makes requireNonNull throw. Returns null when the
     * attachment has no content file.
     */
    private EventAttachment initAttachment(GalleryItem galleryItem) {
        final Uri attachedFileUri = galleryItem.getUri();
        MediaType type;
        String mimeType;
        String extension;
        String filename;
        if (FileUtil.isVirtualFile(attachedFileUri)) {
            mimeType = FileUtil.getVirtualFileMimeType(attachedFileUri);
            extension = FileUtil.getVirtualFileExtension(attachedFileUri);
            type = MediaType.fromMimeType(mimeType);
            filename = FileUtil.getVirtualFileNameFromUri(AndroidUtil.getContext(), attachedFileUri);
        } else {
            mimeType = TextUtils.isEmpty(galleryItem.getMimeType()) ? FileUtil.getMimeType(attachedFileUri) : galleryItem.getMimeType();
            extension = FileUtil.getFileExtension(attachedFileUri);
            type = galleryItem.getMediaType() == MediaType.UNKNOWN ? MediaType.fromMimeType(mimeType) : galleryItem.getMediaType();
            filename = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), attachedFileUri);
        }
        EventAttachment attachment = new EventAttachment(Objects.requireNonNull(mimeType), Objects.requireNonNull(filename));
        File file = attachment.getContent();
        if (file == null) {
            return null;
        }
        // An existing file at the target path is deleted and its parent directories are created,
        // so the job writes into a fresh file.
        if (file.exists()) {
            FileStorageManager.getInstance().delete(file);
        }
        FileUtil.makeParentDirs(file);
        attachment.setOriginalFilename(filename);
        // TODO: if the thumbnail failed, remove the file from the list
        if (type == MediaType.VIDEO || type == MediaType.IMAGE) {
            // Thumbnail files are created only for images and videos; both get random names with
            // the source extension, which must be non-null here.
            File localThumbnailFile = attachment.createLocalThumbnail(MediaUtils.generateRandomFileName(Objects.requireNonNull(extension)));
            File networkThumbnailFile = attachment.createNetworkThumbnail(MediaUtils.generateRandomFileName(Objects.requireNonNull(extension)));
            if (localThumbnailFile != null) {
                FileUtil.makeParentDirs(localThumbnailFile);
            }
            if (networkThumbnailFile != null) {
                FileUtil.makeParentDirs(networkThumbnailFile);
            }
        }
        return attachment;
    }

    /**
     * Returns silently when there is neither text nor attachments. The gallery list is copied so
     * later changes by the caller do not affect the send. A missing stream is reported to the
     * listener with event id 0, and nothing is queued.
     */
    void sendMessage(String body, String streamKey, String account, DialActionSet extras, List<GalleryItem> galleryItems, MessageHandler.OnMessageSendingListener listener) {
        if (TextUtils.isEmpty(body) && (galleryItems == null || galleryItems.isEmpty())) {
            return;
        }
        if (galleryItems != null && !galleryItems.isEmpty()) {
            galleryItems = new ArrayList<>(galleryItems);
        } else {
            galleryItems = null;
        }
        EventStream eventStream = EventStream.load(streamKey);
        if (eventStream == null) {
            if (listener != null) {
                listener.onMessageSendFailed(streamKey, 0L, "Stream not found");
            }
            return;
        }
        final MessageEvent messageEvent = initMessageEvent(eventStream);
        messageEvent.setBody(body.trim());
        if (account != null) {
            messageEvent.setAccount(account);
        }
        if (extras != null) {
            messageEvent.transients.put("dialAction", extras.asJson());
        }

        // The event is registered and its observer attached before anything is posted, so the
        // first result change is already observed.
        setMessageProcessing(messageEvent);
        mMessagesProcessing.observeForever(new PostObserver(messageEvent) {
            @Override
            public void onEnqueued() {
                if (listener != null) {
                    listener.onMessageEnqueued(messageEvent.getStreamKey(), messageEvent.getEventId());
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onMessageSent(messageEvent);
                }
            }

            @Override
            public void onFailed(String errorString) {
                if (listener != null) {
                    listener.onMessageSendFailed(messageEvent.getStreamKey(), messageEvent.getEventId(), errorString);
                }
                // A failed message is removed from the event store after the listener has been
                // told.
                Instance.Events.remove(messageEvent.getEventId());
            }
        });

        // Without attachments, or when none could be prepared, the message is posted at once.
        if (galleryItems == null) {
            post(messageEvent);
            return;
        }
        LiveData<List<WorkInfo>> attachments = addAttachments(messageEvent, galleryItems);
        if (attachments == null) {
            post(messageEvent);
            return;
        }
        attachments.observeForever(new AttachmentsObserver() {
            @Override
            public void onAttached(int index, boolean isError) {
                // Each finished job pokes the PostObservers. A failed job also shows a toast with
                // the name of that attachment's file.
                mMessagesProcessing.notifyObservers();
                if (isError) {
                    ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.lbl_not_valid_file_with_filename, messageEvent.getAttachmentAt(index).getContent().getName()));
                }
            }

            @Override
            public void onComplete() {
                attachments.removeObserver(this);
                if (!mErrors.isEmpty()) {
                    mErrors.sort(Collections.reverseOrder());
                    for (int index : mErrors) {
                        EventAttachment attachment = messageEvent.getAttachmentAt(index);
                        if (attachment.getContent() != null) {
                            FileStorageManager.getInstance().delete(attachment.getContent());
                        }
                        messageEvent.removeAttachment(attachment.getId());
                    }
                }
                // Failed attachments are dropped exactly as in saveDraft before the message is
                // posted.
                MessageSender.this.post(messageEvent);
            }
        });
    }

    /**
     * Each event that passes isForwardAvailable on its own is copied into a new outgoing event for
     * every target stream; events that fail the check are skipped. Copied attachments get status
     * 2, the same value isForwardAvailable expects for outgoing attachments. These posts are not
     * tracked in mMessagesProcessing, so a failure only shows a toast.
     */
    void forwardMessages(Set<Long> events, List<EventStream> streams) {
        events.stream()
                .filter(i -> isForwardAvailable(Collections.singleton(i)))
                .map(MessageUtil::getMessageEventById)
                .forEach(currentEvent -> {
                    for (EventStream eventStream : streams) {
                        MessageEvent outgoingEvent = initMessageEvent(eventStream);
                        outgoingEvent.setBody(currentEvent.getBody());
                        for (int i = 0; i < currentEvent.getAttachmentCount(); i++) {
                            EventAttachment attachment = currentEvent.getAttachmentAt(i).copyAsNew();
                            attachment.setStatus(2);
                            outgoingEvent.addAttachment(attachment);
                        }
                        // The forward level counts hops: no attribute gives 1, "3" gives 4, and a
                        // non-numeric value is logged and gives 1.
                        int forwardLevel = 1;
                        try {
                            String level = currentEvent.getAttribute("forwardLevel");
                            if (!TextUtils.isEmpty(level)) {
                                Integer prevLevel = Integer.parseInt(level);
                                forwardLevel = prevLevel + 1;
                            }
                        } catch (NumberFormatException e) {
                            LOG.error("Failed to parse forward level", e);
                        }
                        outgoingEvent.setAttribute("forwardLevel", String.valueOf(forwardLevel));
                        post(outgoingEvent);
                    }
                });
    }

    /**
     * Every id must pass; an empty set passes. A negative or unknown id fails. An event without
     * attachments passes. Otherwise every attachment must have status 4 when the direction is 1,
     * and status 2 in every other case.
     */
    boolean isForwardAvailable(Set<Long> events) {
        return events.stream().allMatch(eventId -> {
            if (eventId < 0) return false;
            final MessageEvent messageEvent = MessageUtil.getMessageEventById(eventId);
            if (messageEvent == null) return false;
            if (messageEvent.getAttachmentCount() <= 0) return true;
            // incoming messages need fetched attachments, outgoing ones loaded attachments
            final int expectedAttachmentStatus = messageEvent.getDirection() == 1
                    ? 4
                    : 2;
            for (int count = 0; count < messageEvent.getAttachmentCount(); count++) {
                EventAttachment attachment = messageEvent.getAttachmentAt(count);
                if (attachment.getStatus() != expectedAttachmentStatus) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * A nonzero post result is shown as a toast with the text from MessageUtil, and the result is
     * returned.
     */
    private int post(MessageEvent messageEvent) {
        int postResult = Instance.Events.post(messageEvent);
        if (postResult != 0) {
            String text = MessageUtil.getMessageForPostResult(postResult);
            ToastUtil.longToast(text);
        }
        return postResult;
    }

    /**
     * Tracks a set of attachment jobs by the item_index in their output data and reports each
     * index once through onAttached. When the number of distinct finished indexes equals the
     * number of WorkInfos, it sets mIsComplete and calls onComplete once; later emissions are
     * ignored.
     */
    private abstract static class AttachmentsObserver implements Observer<List<WorkInfo>> {
        ArrayList<Integer> mCompleted = new ArrayList<>();
        ArrayList<Integer> mErrors = new ArrayList<>();
        boolean mIsComplete;

        @Override
        public synchronized void onChanged(List<WorkInfo> workInfos) {
            for (WorkInfo workInfo : workInfos) {
                if (mIsComplete) {
                    break;
                }
                WorkInfo.State state = workInfo.getState();
                final Data progress = workInfo.getOutputData();
                // Jobs still queued or running are skipped. Any finished state other than
                // SUCCEEDED, such as failed or cancelled, counts as an error.
                if (!state.isFinished()) {
                    continue;
                }
                // A job that puts no item_index in its output is recorded as -1.
                final int index = progress.getInt("item_index", -1);
                if (!mCompleted.contains(index)) {
                    boolean isError = state != WorkInfo.State.SUCCEEDED;
                    mCompleted.add(index);
                    if (isError) {
                        mErrors.add(index);
                    }
                    onAttached(index, isError);
                }
                // With three jobs, onComplete runs in the emission where the third distinct index
                // is recorded.
                if (mCompleted.size() == workInfos.size()) {
                    mIsComplete = true;
                    onComplete();
                }
            }
        }

        public abstract void onAttached(int index, boolean isError);

        public abstract void onComplete();
    }

    /**
     * Watches mMessagesProcessing for one posted event. On each notification it switches on the
     * event's current result: result 2 only reports that the message is queued, result 8
     * unregisters and reports success, and result 4 unregisters and reports the failure with the
     * transportErrorCode transient, or null when absent. Other results are ignored.
     */
    private abstract class PostObserver implements Observer<ProcessingInfo> {
        MessageEvent mEvent;
        boolean mEnqueueNotified = false;
        /**
         * Captured once at construction; lookups and removal use this key even if the event's
         * stream key changes later.
         */
        String mInitialStreamKey;

        public PostObserver(MessageEvent event) {
            mEvent = event;
            mInitialStreamKey = mEvent.getStreamKey();
        }

        @Override
        public void onChanged(ProcessingInfo info) {
            LOG.debug("Got onChanged!");
            // Nothing is done while no events are pending under the original key.
            if (!mMessagesProcessing.getValue().hasEvents(mInitialStreamKey)) {
                return;
            }
            switch (mEvent.getResult()) {
                case 2:
                    LOG.debug("Message sending!");
                    notifyEnqueued();
                    break;
                case 8:
                    LOG.debug("Message sending success!");
                    this.unregister();
                    notifyEnqueued();
                    onSuccess();
                    break;
                case 4:
                    LOG.debug("Message sending failed!");
                    this.unregister();
                    notifyEnqueued();
                    String transportError = mEvent.transients.getString("transportErrorCode").orElse(null);
                    onFailed(transportError);
                    break;
            }
        }

        /**
         * Detaches this observer and drops the event's entry, so later notifications cannot report
         * a result twice.
         */
        private void unregister() {
            mMessagesProcessing.removeObserver(this);
            removeMessageProcessing(mInitialStreamKey, mEvent);
        }

        /**
         * onEnqueued fires at most once. It never fires for an event for which
         * DialActionSet.hasOptions returns true.
         */
        private void notifyEnqueued() {
            if (mEnqueueNotified) return;
            if (DialActionSet.hasOptions(mEvent)) return;
            mEnqueueNotified = true;
            onEnqueued();
        }

        public abstract void onEnqueued();

        public abstract void onSuccess();

        public abstract void onFailed(String errorString);
    }
}
