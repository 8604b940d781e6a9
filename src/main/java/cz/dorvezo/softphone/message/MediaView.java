/*
 * Displays one media item either as a zoomable image or as a video with a play button and
 * controls, choosing by the MIME type of its Uri. updateView records the position and the autoplay
 * flag, resolves the media type, and hands over to updateMediaView, which switches between the
 * image view and the video container. For video, player callbacks drive the UI: preparation
 * rewinds and may start playback, the first rendered frame hides the play button, and a size
 * change re-attaches the controller. For images, only the bounds are decoded and scaled to fit the
 * screen before the loader is asked for a preview.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;

import java.io.IOException;
import java.io.InputStream;

public class MediaView extends RelativeLayout {

    private static final Log LOG = new Log(MediaView.class);

    public static final String EXTRA_MEDIA_URI = "extra_media_uri";

    private final ImageView mPlayButton;
    private final VideoView mVideoView;
    private final CropableImageView mImageView;
    private final View mVideoViewContainer;
    private MediaController mMediaController;

    /**
     * Tells if the video playback has been paused
     */
    private boolean mPaused;
    /**
     * True after construction; cleared at the start of every updateView and set again only through
     * setViewAvailable.
     */
    private boolean mViewAvailable;
    /**
     * Decides both whether the play button starts hidden and whether onPrepared starts playback by
     * itself.
     */
    private boolean mVideoAutoRun;

    private MediaType mMediaType;
    private ImageLoader mImageLoader;
    private int mPosition;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.media_view, this);
        mPlayButton = findViewById(R.id.play_view);
        mVideoView = findViewById(R.id.video_view);
        mImageView = findViewById(R.id.image_view);
        mVideoViewContainer = findViewById(R.id.video_container);
        mImageView.setMaxZoom(5f);
        mImageView.setMinZoom(1f);

        mPlayButton.setOnClickListener((view) -> onPlayClicked());

        mViewAvailable = true;
    }

    /**
     * Updates view to display new media
     * @param isVideoAutoPlayable - True if media should automatically run a video file
     * @param position - Position of the view
     */
    public void updateView(Uri media, boolean isVideoAutoPlayable, int position) {
        // The view counts as unavailable from here on, until a caller sets it back with
        // setViewAvailable.
        setViewAvailable(false);
        mPosition = position;
        mVideoAutoRun = isVideoAutoPlayable;
        final String mimeType = MediaUtils.getMimeType(media);
        mMediaType = MediaType.fromMimeType(mimeType);
        updateMediaView(media);
    }

    public boolean isTypeVideo() {
        return mMediaType == MediaType.VIDEO;
    }

    public void pausePlayer() {
        // Acts only for video not already paused here; mPaused becomes true only if the video was
        // actually playing, but the play button is shown and the controller hidden either way.
        if (isTypeVideo() && !mPaused) {
            if (mPlayButton != null)
                mPlayButton.setVisibility(VISIBLE);
            if (mMediaController != null)
                mMediaController.setVisibility(GONE);
            if (mVideoView != null && mVideoView.isPlaying()) {
                mPaused = true;
                mVideoView.pause();
            }
        }
    }

    private void stopPlayer() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        // Rewinds on every preparation; the size listener is added here because this callback is
        // where the MediaPlayer instance is available.
        mVideoView.seekTo(0);
        mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
        if (mVideoAutoRun) {
            mVideoView.start();
        }
    }

    private boolean onMediaPlayerInfo(MediaPlayer player, int arg1, int arg2) {
        switch (arg1) {
            // The first rendered frame, for example after autoplay, hides the play button;
            // returning true marks this info as handled, and all other codes return false.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                mPlayButton.setVisibility(GONE);
                return true;
            }
        }
        return false;
    }

    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Re-anchors the controller after a size change, so its controls are placed against the
        // resized video view.
        mVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mVideoView);
    }

    private void onPlayClicked() {
        mPaused = false;
        mMediaController.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mVideoView.start();
    }

    private void updateMediaView(Uri media) {
        if (mMediaType == MediaType.VIDEO) {
            mImageView.setVisibility(GONE);
            mPlayButton.setVisibility(mVideoAutoRun ? GONE : VISIBLE);
            mVideoViewContainer.setVisibility(VISIBLE);
            // A new MediaController is created on every video update, anchored to the VideoView
            // and controlling it.
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(mVideoView);
            mMediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(media);
            mVideoView.requestFocus();
            mMediaController.setVisibility(VISIBLE);
            mVideoView.setOnPreparedListener(this::onPrepared);
            mVideoView.setOnInfoListener(this::onMediaPlayerInfo);
        } else {
            // Any video still playing is stopped before the image is shown.
            stopPlayer();
            mImageView.setVisibility(VISIBLE);
            mVideoViewContainer.setVisibility(GONE);
            if (mImageLoader == null) {
                mImageView.setImageResource(R.drawable.ic_gallery_icon_error);
            } else {
                // The failure callback is empty, so a failed load leaves whatever the loader has
                // already put in the view.
                mImageLoader.loadPreview(media, MediaUtils.getMediaPlaceHolder(true),
                        mImageView, getBitmapDimensions(media), null, (uri, e) -> {});
            }
        }
    }

    private Size getBitmapDimensions(Uri imageUri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;

        int width = 0;
        int height = 0;
        try (InputStream in = AndroidUtil.getContext().getContentResolver().openInputStream(imageUri)){
            BitmapFactory.decodeStream(in, null, options);
            float scaleF = calculateScaleFactor(options);
            width = (int)(options.outWidth * scaleF);
            height = (int)(options.outHeight * scaleF);
        } catch (IOException e) {
            LOG.warning("Failed to read \u201c%s\u201d: %s", imageUri, e);
        }
        // If opening or reading the stream throws, width and height stay 0 and Size(0, 0) is
        // returned.
        return new Size(width, height);
    }

    private static float calculateScaleFactor(BitmapFactory.Options options) {
        // Scale down so that the image fits the screen
        final int screenWidth = AndroidUtil.getScreenWidth();
        final int screenHeight = AndroidUtil.getScreenHeight();

        // When both sides exceed the screen, the longer image side picks the ratio; on a 1080x1920
        // screen a 4000x3000 image gets 1080/4000 = 0.27, giving 1080x810.
        if(options.outWidth > screenWidth && options.outHeight > screenHeight) {
            if(options.outWidth > options.outHeight) {
                return (float)screenWidth / options.outWidth;
            }

            return (float)screenHeight / options.outHeight;
        }

        // Only one side too large: a 2000x1000 image on a 1080x1920 screen gets 0.54 and becomes
        // 1080x540.
        if(options.outWidth > screenWidth) {
            return (float)screenWidth / options.outWidth;
        }
        if(options.outHeight > screenHeight) {
            return (float)screenHeight / options.outHeight;
        }
        // An image that fits in both dimensions keeps its decoded size.
        return 1f;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isViewAvailable() {
        return mViewAvailable;
    }

    public void setViewAvailable(boolean isViewAvailable) {
        this.mViewAvailable = isViewAvailable;
    }

    public void setImageLoader(ImageLoader loader) {
        mImageLoader = loader;
    }
}
