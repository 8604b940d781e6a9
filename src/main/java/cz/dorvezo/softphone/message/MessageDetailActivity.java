/*
 * Screen of one conversation. onCreate resolves the conversation from the intent, by stream key or
 * by a party's address, loads it into MessageDetailPresenter and builds the message list, whose
 * adapter reads straight from the presenter's model. Presenter updates refresh the list and the
 * title, and the messaging handler's typing status shows or hides the typing line. The composer
 * sends text plus media gathered by MessageMediaPresenter from the picker, the voice recorder or a
 * saved draft. onPause stores or clears the draft and ends the composing notice, while onResume
 * and list changes mark messages read. A long press on a message offers info, forward and delete,
 * and deletions confirmed in MessagesDeleteDialog return through onMessagesDeleteConfirmed.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.media.MediaRequestContract;
import cz.dorvezo.softphone.message.handler.DraftData;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;
import cz.dorvezo.softphone.message.mvxview.MessageDetailPresenter;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;
import cz.dorvezo.softphone.message.mvxview.MessageMediaViewMvx;
import cz.dorvezo.softphone.message.mvxview.MessageMediaViewMvxImpl;
import cz.dorvezo.softphone.message.mvxview.VoiceRecorderPresenter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A conversation: its messages, oldest first, kept up to date as they change; the composer with its attachments
 * (files picked, voice messages recorded); the draft of the conversation while the screen is away.
 */
public class MessageDetailActivity extends SoftphoneActivity implements MessagesDeleteDialog.DialogInterface, MessageMediaViewMvx.Listener {
    /**
     * The intent extras that getStreamFromIntent reads; a stream key takes precedence over an
     * address.
     */
    static final String EXTRA_STREAM_KEY = "streamKey";
    static final String EXTRA_URI = "uri";
    static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";
    /** What the voice recorder records: Opus in Ogg. */
    private static final String VOICE_MESSAGE_TYPE = "audio/ogg";

    /**
     * mPresenter and mListenersRegistration are set before the early finish in onCreate. The media
     * presenter, media view, picker, recorder and text-change wiring are never set up when no
     * conversation is found.
     */
    private MessageDetailPresenter mPresenter;
    private MessageMediaPresenter mMediaPresenter;
    private MessageMediaViewMvx mMediaView;
    private VoiceRecorderPresenter mVoiceRecorder;
    private Disposable mListenersRegistration;
    private EditText mMessageText;
    private TextView mTypingView;
    private RecyclerView mMessageList;
    /**
     * Holds no data of its own; every bind and count reads the presenter's current model.
     */
    private final MessagesAdapter mAdapter = new MessagesAdapter();
    private ActivityResultLauncher<MediaRequestContract.Params> mMediaPicker;

    /**
     * Builds the intent that opens a conversation.
     */
    public static class Contract {
        /**
         * Private, so intents are built only through the static factories.
         */
        private Contract() {
        }

        /**
         * The conversation with the party (made when there is none yet).
         */
        public static IntentBuilder displayConversation(StreamParty streamParty) {
            final IntentBuilder builder = new IntentBuilder();
            // Only the party's current transport address is stored. The conversation is resolved
            // from it by getStreamFromIntent when the screen opens.
            builder.mExtras.putString(EXTRA_URI, streamParty.getCurrentTransportUri());
            return builder;
        }

        public static IntentBuilder displayConversation(String streamKey) {
            final IntentBuilder builder = new IntentBuilder();
            // Opens the conversation stored under this key.
            builder.mExtras.putString(EXTRA_STREAM_KEY, streamKey);
            return builder;
        }

        public static class IntentBuilder {
            /**
             * Extras are gathered here and copied onto the intent by build.
             */
            private final Bundle mExtras = new Bundle();

            private IntentBuilder() {
            }

            /**
             * The keyboard shows as the conversation opens.
             */
            public IntentBuilder showKeyBoard() {
                mExtras.putBoolean(EXTRA_SHOW_KEYBOARD, true);
                return this;
            }

            public Intent build(Context context) {
                return new Intent(context, MessageDetailActivity.class).putExtras(mExtras);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);
        mMessageText = findViewById(R.id.message_edit_text);
        mTypingView = findViewById(R.id.typing_status);
        mMessageList = findViewById(R.id.messages_list);
        // Vertical layout, so adapter position 0 is at the top and the newest message at the
        // bottom.
        mMessageList.setLayoutManager(new LinearLayoutManager(this));
        mMessageList.setAdapter(mAdapter);

        mPresenter = new MessageDetailPresenter(this);
        // The presenter gets SDK events from here on, until onDestroy disposes this registration.
        mListenersRegistration = getService(SDKListenersService.class).register(mPresenter);
        // Observed with this activity as lifecycle owner, so updates are delivered only while it
        // is started. A null stream gives an empty title.
        mPresenter.getEventListUpdates().observe(this, this::onEventListChanged);
        mPresenter.getEventStreamUpdates().observe(this, stream -> setTitle(stream != null ? MessageUtil.getChatName(stream) : ""));

        final EventStream stream = getStreamFromIntent(getIntent());
        // When neither extra resolves to a conversation, the screen closes at once and none of the
        // setup below runs.
        if (stream == null) {
            finish();
            return;
        }
        mPresenter.loadStream(stream);

        // Media is tied to the account most recently used for messaging in this conversation.
        mMediaPresenter = new MessageMediaPresenter(this, mPresenter.getRecentMessagingAccountId());
        mMediaView = new MessageMediaViewMvxImpl(getLayoutInflater(), findViewById(R.id.message_media_container));
        mMediaView.registerListener(this);
        mMediaPresenter.getMediaItemsInfoLiveData().observe(this, mMediaView::showMediaItems);
        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts. Picked items go straight to the media presenter.
        mMediaPicker = registerForActivityResult(new MediaRequestContract(), mMediaPresenter::addMedia);
        mVoiceRecorder = new VoiceRecorderPresenter(this);
        // A null uri means no recording and adds nothing. A recording is added as an attachment of
        // the voice message type.
        mVoiceRecorder.registerListener(uri -> {
            if (uri != null) {
                mMediaPresenter.addMedia(new cz.dorvezo.softphone.message.data.GalleryItem(uri, VOICE_MESSAGE_TYPE));
            }
        });

        // One typing status serves all conversations, so it is checked against the key of the
        // current conversation on every change.
        getService(MessageHandler.class).getTypingStatus().observe(this, typing -> {
            final EventStream current = mPresenter.getEventStream();
            mTypingView.setVisibility(current != null && typing.isTyping(current.key) ? View.VISIBLE : View.GONE);
        });
        // Every text change reports composing for the conversation: true while the field holds any
        // text (spaces included), false once it is empty.
        mMessageText.addTextChangedListener((TextChangedListener) text -> {
            final EventStream current = mPresenter.getEventStream();
            if (current != null) {
                getService(MessageHandler.class).sendComposingMessage(current.key, !text.isEmpty());
            }
        });
        findViewById(R.id.message_send).setOnClickListener(v -> sendMessage());
        findViewById(R.id.message_attach).setOnClickListener(v ->
                mMediaPicker.launch(new MediaRequestContract.Params.Gallery(getString(R.string.attach_file), false, true, true, false)));
        final View record = findViewById(R.id.message_record);
        // The record button is shown activated while a recording is running.
        mVoiceRecorder.getIsVoiceRecording().observe(this, record::setActivated);
        // A single button both starts and stops recording, depending on the recorder's state.
        record.setOnClickListener(v -> {
            if (mVoiceRecorder.isVoiceRecording()) {
                mVoiceRecorder.stopVoiceRecording();
            } else {
                mVoiceRecorder.startVoiceRecording();
            }
        });

        // Runs after the media presenter exists, because the draft's media is added to it.
        loadDraft(stream.key);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)) {
            mMessageText.requestFocus();
            // Only when the opener asked for it, through showKeyBoard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * @return the stream the intent names by its key, or the stream with the party of its address
     */
    @Nullable
    private static EventStream getStreamFromIntent(Intent intent) {
        // The key is checked first; the address is used only when there is no key.
        final String streamKey = intent.getStringExtra(EXTRA_STREAM_KEY);
        if (streamKey != null) {
            return EventStream.load(streamKey);
        }
        final String uri = intent.getStringExtra(EXTRA_URI);
        // A missing or empty address gives null, and onCreate then finishes.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        // The stream is looked up for a single party built from the address and matched with a
        // null argument.
        return Instance.Events.getStream(new StreamParty[]{new StreamParty(uri).match(null)});
    }

    private void loadDraft(String streamKey) {
        final DraftData draft = getService(MessageHandler.class).loadDraftData(streamKey);
        // Without a saved draft the composer stays empty.
        if (draft == null) {
            return;
        }
        mMessageText.setText(draft.getBody());
        mMediaPresenter.addMedia(draft.getGalleryItems());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening or returning to the conversation marks its messages read.
        markRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final EventStream stream = mPresenter.getEventStream();
        // && binds before ||. Nothing is saved without a conversation, nor when the activity is
        // finishing and its stream no longer loads, as after the whole conversation was deleted,
        // so no draft outlives a deleted conversation.
        if (stream == null || isFinishing() && EventStream.load(stream.key) == null) {
            return;
        }
        final String text = mMessageText.getText().toString();
        final MessageHandler handler = getService(MessageHandler.class);
        // Whitespace-only text with no media counts as empty and clears any stored draft instead
        // of saving a blank one.
        if (text.trim().isEmpty() && !mMediaPresenter.hasMediaItems()) {
            handler.clearDraft(stream.key);
        } else {
            handler.saveDraft(stream.key, text, mMediaPresenter.getGalleryItems(), null);
        }
        // Leaving the screen always ends the composing notice for this conversation.
        handler.sendComposingMessage(stream.key, false);
    }

    @Override
    protected void onDestroy() {
        if (mListenersRegistration != null) {
            mListenersRegistration.dispose();
        }
        // Runs after the registration has been disposed; the cast selects the EventStream overload
        // of loadStream.
        mPresenter.loadStream((EventStream) null);
        super.onDestroy();
    }

    /**
     * @return the conversation shown
     */
    @Nullable
    public EventStream getEventStream() {
        // Null until onCreate has created the presenter.
        return mPresenter == null ? null : mPresenter.getEventStream();
    }

    /**
     * The engine could not send a message of this conversation.
     */
    public void messageSendingComplete(String messageId) {
        ToastUtil.longToast(getString(R.string.message_sending_failed));
    }

    private void markRead() {
        final EventStream stream = mPresenter.getEventStream();
        // Only while resumed, so updates arriving in the background do not mark messages the user
        // has not seen.
        if (stream != null && isActivityResumed()) {
            getService(MessageHandler.class).markMessagesRead(stream.key);
        }
    }

    private void onEventListChanged(boolean scrollToEnd) {
        // The whole list is rebound, because updates do not say which rows changed.
        mAdapter.notifyDataSetChanged();
        // The guard keeps an empty list from scrolling to -1. The last position holds the newest
        // message.
        if (scrollToEnd && mAdapter.getItemCount() > 0) {
            mMessageList.scrollToPosition(mAdapter.getItemCount() - 1);
        }
        markRead();
    }

    private void sendMessage() {
        final EventStream stream = mPresenter.getEventStream();
        if (stream == null) {
            return;
        }
        final String text = mMessageText.getText().toString();
        final List<cz.dorvezo.softphone.message.data.GalleryItem> media = mMediaPresenter.getGalleryItems();
        // Nothing is sent when the trimmed text is empty and there is no media. Text that is not
        // empty is sent exactly as typed, untrimmed.
        if (text.trim().isEmpty() && media.isEmpty()) {
            return;
        }
        final MessageHandler handler = getService(MessageHandler.class);
        // Sent through the account most recently used for messaging. The draft, the text field and
        // the media are then cleared, so the composer starts empty.
        handler.sendMessage(text, stream.key, mPresenter.getRecentMessagingAccountId(), null, media, null);
        handler.clearDraft(stream.key);
        mMessageText.setText("");
        mMediaPresenter.clearAllMediaItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_delete_conversation, Menu.NONE, R.string.delete_conversation);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_conversation) {
            final EventStream stream = mPresenter.getEventStream();
            if (stream != null) {
                // Whether the conversation can be deleted for everyone is asked for this single
                // stream key and passed on to the dialog.
                final boolean forAll = getService(MessageHandler.class).isDeleteStreamsForAllSupported(Collections.singleton(stream.key));
                showDeleteDialog(new MessagesDeleteDialog.DeleteStream(stream.key, forAll));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog(MessagesDeleteDialog.DeleteOperation operation) {
        final MessagesDeleteDialog dialog = new MessagesDeleteDialog();
        final Bundle args = new Bundle();
        // The operation travels as a parcelable argument, so the dialog can hand it back to
        // onMessagesDeleteConfirmed.
        args.putParcelable(MessagesDeleteDialog.DELETE_OPERATION, operation);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), MessagesDeleteDialog.TAG);
    }

    @Override
    public void onMessagesDeleteConfirmed(@NonNull MessagesDeleteDialog.DeleteOperation deleteOperation, boolean deleteForAllEnabled) {
        // Deleting the whole conversation also drops its draft and closes the screen; deleting
        // single messages keeps it open.
        mPresenter.deleteMessageEvents(deleteOperation, deleteForAllEnabled);
        if (deleteOperation instanceof MessagesDeleteDialog.DeleteStream) {
            getService(MessageHandler.class).clearDraft(((MessagesDeleteDialog.DeleteStream) deleteOperation).getStreamKey());
            finish();
        }
    }

    @Override
    public void onMediaItemClick(@NonNull MessageMediaPresenter.MediaItemState item) {
        // A one-item list, shown from index 0.
        showMedia(new ArrayList<>(Collections.singletonList(item.getMediaItem().getUri())), 0);
    }

    @Override
    public void onMediaItemDeleteClick(@NonNull MessageMediaPresenter.MediaItemState item) {
        mMediaPresenter.deleteMediaItem(item.getMediaItem());
    }

    private void showMedia(ArrayList<Uri> media, int index) {
        startActivity(new Intent(this, ShowMediaActivity.class)
                .putExtra(ShowMediaActivity.EXTRA_TITLE, getTitle())
                .putExtra(ShowMediaActivity.EXTRA_MEDIA_LIST, media)
                .putExtra(ShowMediaActivity.EXTRA_MEDIA_INDEX, index));
    }

    /**
     * Opens the attachments of the message when they are here, else downloads them.
     */
    private void onAttachmentsClicked(MessageEvent event) {
        // Gathers URIs only for attachments whose content is already stored. With 3 attachments
        // and 2 stored, a download of the message's content is requested and nothing opens. Only
        // when all are stored are they shown, starting from the first. A message without
        // attachments does neither.
        final ArrayList<Uri> media = new ArrayList<>();
        for (int i = 0; i < event.getAttachmentCount(); i++) {
            final EventAttachment attachment = event.getAttachmentAt(i);
            if (attachment.isContentAvailable()) {
                media.add(FileStorageManager.getInstance().getUri(attachment.getContent()));
            }
        }
        if (media.size() < event.getAttachmentCount()) {
            mPresenter.requestDownloadContent(event.getEventId(), null, false);
        } else if (!media.isEmpty()) {
            showMedia(media, 0);
        }
    }

    /**
     * What the user may do with a message: see who got and read it, forward it, delete it.
     */
    private void onMessageLongClicked(MessageEvent event) {
        final MessageHandler handler = getService(MessageHandler.class);
        final List<String> actions = new ArrayList<>();
        // Info and delete are always offered; forward only when the handler allows it for this
        // message.
        actions.add(getString(R.string.message_info));
        if (handler.isForwardAvailable(Collections.singleton(event.getEventId()))) {
            actions.add(getString(R.string.forward));
        }
        actions.add(getString(R.string.delete));
        new AlertDialog.Builder(this)
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    // The action is matched by its label rather than by index, because the indexes
                    // shift when forward is left out.
                    final String action = actions.get(which);
                    if (action.equals(getString(R.string.message_info))) {
                        startActivity(new Intent(this, MessageInfoActivity.class)
                                .putExtra(MessageInfoActivity.EXTRA_STREAM_KEY, event.getStreamKey())
                                .putExtra(MessageInfoActivity.EXTRA_EVENT_ID, event.getEventId()));
                    } else if (action.equals(getString(R.string.forward))) {
                        forwardMessage(event);
                    } else {
                        showDeleteDialog(new MessagesDeleteDialog.DeleteMessages(Collections.singleton(event.getEventId()),
                                handler.isDeleteForAllSupported(Collections.singleton(event.getEventId()))));
                    }
                })
                .show();
    }

    /**
     * Forwards the message to the conversations the user picks.
     */
    private void forwardMessage(MessageEvent event) {
        // The targets are the conversations that MessagesFragment.loadConversations returns for
        // the current one. names and checked share their indexes.
        final List<EventStream> streams = MessagesFragment.loadConversations(getEventStream());
        final String[] names = new String[streams.size()];
        // The multi-choice callback updates checked, and Send reads it. With nothing ticked,
        // forwardMessages gets an empty list.
        final boolean[] checked = new boolean[streams.size()];
        for (int i = 0; i < streams.size(); i++) {
            names[i] = MessageUtil.getChatName(streams.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.forward)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.send, (dialog, which) -> {
                    final List<EventStream> picked = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            picked.add(streams.get(i));
                        }
                    }
                    getService(MessageHandler.class).forwardMessages(Collections.singleton(event.getEventId()), picked);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            // Rows map one-to-one to the model's items, oldest first.
            holder.bind(mPresenter.getModel().getItem(position));
        }

        @Override
        public int getItemCount() {
            final MessageDetailMvx.ConversationListModel model = mPresenter.getModel();
            // Before a model is loaded the list shows no rows.
            return model == null ? 0 : model.getCount();
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout mBubble;
        private final TextView mText;
        private final GraphicAttachment mAttachments;
        private final TextView mTime;
        private final ImageView mStatus;

        MessageViewHolder(View itemView) {
            super(itemView);
            mBubble = itemView.findViewById(R.id.message_bubble);
            mText = itemView.findViewById(R.id.message_text);
            mAttachments = itemView.findViewById(R.id.message_attachments);
            mTime = itemView.findViewById(R.id.message_time);
            mStatus = itemView.findViewById(R.id.message_status);
        }

        void bind(MessageEvent event) {
            final boolean outgoing = event.getDirection() == Event.DIRECTION_OUTGOING;
            ((FrameLayout.LayoutParams) mBubble.getLayoutParams()).gravity = outgoing ? android.view.Gravity.END : android.view.Gravity.START;
            mText.setText(event.getBody());
            // A message without text shows only its attachments.
            mText.setVisibility(TextUtils.isEmpty(event.getBody()) ? View.GONE : View.VISIBLE);
            // Holders are reused, so visibility and the click listener are set on every bind, for
            // the event currently bound.
            if (event.getAttachmentCount() > 0) {
                mAttachments.showAttachment(event);
                mAttachments.setVisibility(View.VISIBLE);
                mAttachments.setOnClickListener(v -> onAttachmentsClicked(event));
            } else {
                mAttachments.setVisibility(View.GONE);
            }
            // The time follows the device's 12- or 24-hour setting.
            mTime.setText(DateFormat.getTimeFormat(itemView.getContext()).format(event.getTimestamp().toDate()));
            MessageUtil.setMessageStatusIcon(mStatus, MessageUtil.getMessageStatus(event),
                    Theme.getColorInt("@message_status_unread"), Theme.getColorInt("@message_status_read"));
            // Set on every bind, so the long press acts on the message now shown in this recycled
            // row.
            itemView.setOnLongClickListener(v -> {
                onMessageLongClicked(event);
                return true;
            });
        }
    }
}
