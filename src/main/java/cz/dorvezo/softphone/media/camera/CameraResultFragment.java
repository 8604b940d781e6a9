/*
 * Shows a just-captured photo or video from the URI in the fragment arguments and lets the user
 * accept, retake or discard it, reporting each choice through the media provider interface.
 * handleArguments runs first in onCreateView and fixes the URI, media type and crop flag; only
 * then are views bound and updateMediaView picks the image or video layout. Accepting either
 * forwards an image to cropping or stores the file and hands it on as a single gallery item. Any
 * playing video is stopped in onDestroy.
 */
package cz.dorvezo.softphone.media.camera;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

public class CameraResultFragment extends Fragment implements MediaProvider, SystemUIControlFragment {

	public static final Log LOG = new Log(CameraResultFragment.class);

	public static final String ARG_URI = "mediaUri";

	private Uri mMediaUri;
	/**
	 * True only for images when the host activity's intent carries the _crop_after extra set to
	 * true; it routes accept to cropping instead of saving.
	 */
	private boolean mToBeCropped;
	private MediaType mMediaType;

	private MediaController mMediaController;

	private CropableImageView mImageView;
	private ImageView mPlayButton;
	private View mVideoViewContainer;
	private VideoView mVideoView;
	private View mBottomControlsView;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		try {
			handleArguments();
		} catch (IllegalArgumentException e) {
			LOG.error("Can't handle camera result : " + e.getMessage());
			// Bad arguments end the flow through onDiscard and return no view, so the view fields
			// stay null, which stopPlayer tolerates.
			discard();

			return null;
		}

		View root = inflater.inflate(R.layout.fragment_camera_result, container, false);
		mPlayButton = root.findViewById(R.id.play_view);
		mVideoView = root.findViewById(R.id.video_view);
		mImageView = root.findViewById(R.id.image_view);
		mVideoViewContainer = root.findViewById(R.id.video_container);
		mBottomControlsView = root.findViewById(R.id.capture_result_bottom_controls);

		mImageView.setMaxZoom(5);
		mImageView.setMinZoom(1);

		mPlayButton.setOnClickListener(v -> onPlayClicked());

		// Must follow the findViewById calls because it configures the bound views; a media type
		// other than image or video throws out of onCreateView here, since this call is outside
		// the try.
		updateMediaView();
		mBottomControlsView.setVisibility(View.VISIBLE);

		root.findViewById(R.id.retake).setOnClickListener(v -> retake());
		root.findViewById(R.id.discard).setOnClickListener(v -> discard());
		TextView useVideo = root.findViewById(R.id.accept);
		useVideo.setOnClickListener(v -> accept());
		// The accept label follows the media type resolved in handleArguments.
		useVideo.setText(getString(mMediaType == MediaType.VIDEO ? R.string.lbl_use_video : R.string.lbl_use_photo));

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Bars are hidden for this view lifecycle, and the bottom inset pads the controls so the
		// buttons stay clear of the system navigation area.
		getSystemUIController().hideSystemBars(getViewLifecycleOwner())
				.observe(getViewLifecycleOwner(), insets -> mBottomControlsView.setPadding(0, 0, 0, insets.insetBottom));
	}

	private void handleArguments() {
		String mediaUriString;
		// The URI string is read inside the condition, so both a missing bundle and a missing key
		// reach the throw, which onCreateView catches.
		if (getArguments() == null || (mediaUriString = getArguments().getString(ARG_URI)) == null) {
			throw new IllegalArgumentException("Invalid use of CameraResultFragment. ARG_URI and ARG_MEDIA_TYPE arguments needed!");
		}

		mMediaUri = Uri.parse(mediaUriString);
		// The media type comes from the URI's MIME type, not from an argument.
		mMediaType = MediaType.fromMimeType(MediaUtils.getMimeType(mMediaUri));
		mToBeCropped = mMediaType == MediaType.IMAGE && requireActivity().getIntent().getBooleanExtra("_crop_after", false);
	}


	private void updateMediaView() {
		if (mMediaType == MediaType.VIDEO) {
			showVideoControls();
			// A fresh controller is built on each call and wired both ways with the video view, so
			// its controls drive that view.
			mMediaController = new MediaController(getContext());
			mMediaController.setAnchorView(mVideoView);
			mMediaController.setMediaPlayer(mVideoView);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setVideoURI(mMediaUri);
			mVideoView.requestFocus();
			mMediaController.setVisibility(View.VISIBLE);
			// Seeking and size handling wait until the player is prepared.
			mVideoView.setOnPreparedListener(this::onPrepared);
		} else if (mMediaType == MediaType.IMAGE) {
			// Any video still playing is stopped before switching to the image layout.
			stopPlayer();

			mImageView.setVisibility(View.VISIBLE);
			mVideoViewContainer.setVisibility(View.GONE);
			mImageView.setImageBitmap(MediaUtils.getBitmap(mMediaUri));
		} else {
			throw new IllegalArgumentException("Can not display media of type: " + mMediaType);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayer();
	}

	private void stopPlayer() {
		// The null check covers the path where onCreateView returned early and no views were
		// bound; stopPlayback only runs while playing.
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
		}
	}

    private void onPrepared(MediaPlayer mediaPlayer) {
		mVideoView.seekTo(0);
		mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
    }

	private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		// Re-attaches the controller and its anchor once the video dimensions are known.
		mVideoView.setMediaController(mMediaController);
		mMediaController.setAnchorView(mVideoView);
	}

	private void onPlayClicked() {
		// The overlay play button is used once; later control goes through the media controller.
		mPlayButton.setVisibility(View.GONE);
		mVideoView.start();
	}

	private void showVideoControls() {
		mImageView.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
		mVideoViewContainer.setVisibility(View.VISIBLE);
	}

	private void discard() {
		getInterface().onDiscard();
	}

	private void retake() {
		getInterface().onRetryProvider();
	}

	private void accept() {
		if (mToBeCropped) {
			getInterface().onCropRequested(mMediaUri);
		} else {
			// The new file name derives from the media type, while the MIME type is read from the
			// captured URI.
			String fileName = MediaUtils.generateFileName(mMediaType);
			String mimeType = MediaUtils.getMimeType(mMediaUri);
			FileStorage fileStorage = FileStorageManager.getInstance();
			Uri uri = fileStorage.save(mMediaUri, fileName, FileStorage.MEDIA, FileStorage.EXTERNAL);

			// A null URI means the external media save failed; the cache copy is the fallback, and
			// if that also returns null the user sees a toast and the flow is discarded.
			if (uri == null) {
				LOG.warning("Failed to save camera picture to shared storage, saving to cache.");
				uri = fileStorage.saveToCache(mMediaUri, fileName);
			}

			if (uri != null) {
				GalleryItem item = new GalleryItem(uri, mimeType);
				getInterface().onProvideMedia(new GalleryItem[]{item});
			} else {
				ToastUtil.shortToast(R.string.cannot_save_image);
				getInterface().onDiscard();
			}
		}
	}


}
