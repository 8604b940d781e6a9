/*
 * Handles content shared into the app from another app: it reads the shared URI, text and MIME
 * type from the intent, previews an image, a video or the text, and sends it to the streams chosen
 * by the caller. Text-only sends go straight to the message handler, while media is first handed
 * to a MessageMediaPresenter whose live data reports its processing state; only when that state
 * reaches READY is the processed item sent to every stream. mContentUri, mMediaType, mEventStreams
 * and mAccountId are shared by these steps, and the activity closes with RESULT_OK on every exit
 * path.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviewActivity extends SoftphoneActivity
{
	public static final Log LOG = new Log(PreviewActivity.class);

	public static final String SELECTED_STREAM_LIST = "SELECTED_STREAM_LIST";

	public static final String SELECTED_CONTACT_LIST = "SELECTED_CONTACT_LIST";

	private VideoView mPreviewVideoView;
	private EditText mMessageView;
	private FloatingActionButton mSendButton;
	private ImageView mPreviewImageView;

	/**
	 * Account used for sending, unless the selection dialog in sendMessage replaces it.
	 */
	private String mAccountId = MessageUtil.getDefaultMessagingAccountId();

	private ArrayList<String> mMessageStreams; // selected Event stream key
	private ArrayList<String> mContactNumbers; // selected contact number

	private boolean mIsVideo = false;
	private MediaController mMediaController;
	private Uri mContentUri;

	private MessageMediaPresenter messageMediaPresenter;

	/**
	 * Filled in initControls from the contact numbers and stream keys in the intent;
	 * doShareContent sends one message to each entry.
	 */
	ArrayList<EventStream> mEventStreams = new ArrayList<>();
	private MediaType mMediaType = MediaType.UNKNOWN;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_layout);

		this.messageMediaPresenter = new MessageMediaPresenter(this, MessageUtil.getDefaultMessagingAccountId());
		// Media is not sent from the click handler but from this observer, once the presenter
		// reports the item as READY.
		this.messageMediaPresenter.getMediaItemsInfoLiveData().observe(this, this::onMediaContentUpdate);

		initControls();
	}

	/**
	 * Init the ui controls of this activity.
	 */
	private void initControls()
	{
		mPreviewImageView = findViewById(R.id.image_view);
		mPreviewVideoView = findViewById(R.id.video_view);
		mSendButton = findViewById(R.id.send_button);
		mMessageView = findViewById(R.id.edit_message_view);

		mSendButton.setOnClickListener(v -> {
			sendMessage();
		});

		// Sets up the media preview before the target lists are read; on a missing intent, extras
		// or type it also closes the activity.
		loadIntentMedia();

		mContactNumbers = getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST);
		mMessageStreams = getIntent().getStringArrayListExtra(SELECTED_STREAM_LIST);

		// The targets are resolved with the registration's default account id, not with
		// mAccountId.
		Utils.setupEventStreams(mEventStreams, mContactNumbers, mMessageStreams, Instance.Registration.getDefaultAccountId());
	}

	private void loadIntentMedia()
	{
		final Intent intent = getIntent();
		if (intent == null)
		{
			LOG.warning("Null intent obtained.");
			finishActivity();
			return;
		}

		final Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			LOG.warning("Intent does not contain extras!");
			finishActivity();
			return;
		}

		final String mimeType = intent.getType();
		if (TextUtils.isEmpty(mimeType))
		{
			LOG.warning("Intent does not contain type!");
			finishActivity();
			return;
		}

		final Uri uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
		final String text = bundle.getString(Intent.EXTRA_TEXT, null);

		// The MIME type decides the preview; a type that maps to UNKNOWN later makes sendMessage
		// do nothing.
		mMediaType = MediaType.fromMimeType(intent.getType());
		mContentUri = uri;

		switch (mMediaType)
		{
			case IMAGE:
				showImage();
				break;
			case VIDEO:
				showVideo();
				break;
			// Plain text hides both media views and prefills the editor with EXTRA_TEXT so the
			// user can edit it before sending.
			case TEXT:
				mPreviewVideoView.setVisibility(View.GONE);
				mPreviewImageView.setVisibility(View.GONE);
				mMessageView.setText(text);
				break;
			default:
				LOG.fail("Invalid type of media passed: " + intent.getType());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mIsVideo && mPreviewVideoView != null && mPreviewVideoView.isPlaying())
		{
			// Stop video when the activity is destroyed.
			mPreviewVideoView.stopPlayback();
		}
	}

	private void showVideo()
	{
		if (mContentUri != null)
		{
			mPreviewVideoView.setVisibility(View.VISIBLE);
			mPreviewImageView.setVisibility(View.GONE);
			this.mMediaController = new MediaController(this);
			this.mMediaController.setAnchorView(mPreviewVideoView);
			this.mPreviewVideoView.setVideoURI(mContentUri);
			this.mPreviewVideoView.requestFocus();
			this.mPreviewVideoView.setMediaController(mMediaController);
			this.mMediaController.setVisibility(View.VISIBLE);
			mPreviewVideoView.setZOrderOnTop(true);
			mIsVideo = true;

			mPreviewVideoView.setOnPreparedListener(this::onPrepared);
		}
	}

	private void showImage()
	{
		if (mContentUri != null)
		{
			// If no bitmap can be read from the URI, sending is disabled and the previous view
			// visibility is kept.
			final Bitmap bitmap = MediaUtils.getBitmap(mContentUri);
			if (bitmap != null)
			{
				mPreviewImageView.setImageBitmap(bitmap);
				mSendButton.setEnabled(true);
				mPreviewImageView.setVisibility(View.VISIBLE);
				mPreviewVideoView.setVisibility(View.GONE);
				mIsVideo = false;
			}
			else
			{
				mSendButton.setEnabled(false);
			}
		}
	}

	/**
	 * Once the video is prepared it is moved back to the start, and a size-change listener
	 * reattaches the controller to the view.
	 */
	private void onPrepared(MediaPlayer mp)
	{
		mPreviewVideoView.seekTo(0);
		mp.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
	}

	private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
	{
		mPreviewVideoView.setMediaController(this.mMediaController);
		this.mMediaController.setAnchorView(mPreviewVideoView);
	}

	private String getMessage()
	{
		// An empty editor yields "", so a media message is sent with an empty body.
		return TextUtils.isEmpty(mMessageView.getText()) ? "" : mMessageView.getText().toString();
	}

	private void sendMessage()
	{
		// Nothing is sent without targets or with an UNKNOWN type; image, video and audio also
		// require a content URI.
		if (mEventStreams == null || mEventStreams.isEmpty() || mMediaType == MediaType.UNKNOWN)
		{
			return;
		}

		if (isMultiMediaType() && mContentUri == null)
		{
			return;
		}

		// With more than one account ready for messaging the user picks one; the choice is stored
		// in mAccountId because doShareContent reads that field, not the parameter.
		if (MessageUtil.getAccountIdsReadyForMessaging().length > 1)
		{
			MessageUtil.getMessagingAccountSelectionDialog(((accountId) -> {
																				 mAccountId = accountId;
																				 shareContent(accountId);
																			 })
				, this
				, getLayoutInflater()
				, null).show();
		}
		else
		{
			shareContent(mAccountId);
		}
	}

	private void finishActivity()
	{
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * With a URI, the media is queued for processing under the chosen account and the result
	 * arrives in onMediaContentUpdate; without one, the text is sent at once and the activity
	 * closes.
	 */
	private void shareContent(@NonNull final String accountId)
	{
		if (mContentUri != null)
		{
			this.messageMediaPresenter.updateAccount(accountId);
			this.messageMediaPresenter.addMedia(new GalleryItem(mContentUri, FileUtil.getMimeType(mContentUri)));
		}
		else
		{
			doShareContent(getMessage(), null);
			finishActivity();
		}
	}

	/**
	 * Only the first reported item is considered: while it is pending or in process the send
	 * button is made unclickable, READY sends the processed item and closes, and ERROR shows a
	 * toast and closes.
	 */
	private void onMediaContentUpdate(@NonNull final List<MessageMediaPresenter.MediaItemState> media)
	{
		if (media.isEmpty())
		{
			return;
		}

		final MessageMediaPresenter.MediaItemState currentMediaState = media.stream().findFirst().get();
		switch (currentMediaState.getProcessState())
		{
			case PENDING:
			case IN_PROCESS:
				mSendButton.setClickable(false);
				break;
			case READY:
				doShareContent(getMessage(), new GalleryItem(currentMediaState.getMediaItem().getUri()));
				finishActivity();
				break;
			case ERROR:
				ToastUtil.longToast(R.string.message_attachment_compress_error);
				finishActivity();
			// ERROR reaches this case after finishActivity, which only breaks.
			default:
				break;
		}
	}

	/**
	 * Share media to selected streams
	 */
	private void doShareContent(String text, GalleryItem media)
	{
		for(EventStream eventStream : this.mEventStreams)
		{
			// A null entry ends the whole loop, so streams after it receive nothing.
			if (eventStream == null) return;

			final MessageHandler messageHandler = getService(MessageHandler.class);

			// Media goes out as a one-element list; a text-only send passes null.
			List<GalleryItem> mediaContent = media != null ? Collections.singletonList(media) : null;
			messageHandler.sendMessage(
				text,
				eventStream.key,
				mAccountId,
				null,
				mediaContent,
				null
			);
		}
	}

	/**
	 * Types that need a content URI before anything can be sent.
	 */
	private boolean isMultiMediaType()
	{
		return mMediaType == MediaType.IMAGE || mMediaType == MediaType.VIDEO || mMediaType == MediaType.AUDIO;
	}
}
