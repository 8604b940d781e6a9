package cz.dorvezo.softphone.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.camera.CameraFileNameFormatter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers for media files.
 */
public final class MediaUtils {
	private static final Log LOG = new Log(MediaUtils.class);

	/** the size (px) of the thumbnails of attachments shown on this device */
	public static final int LOCAL_PREVIEW_DIM = 256;

	private MediaUtils() {
	}

	/**
	 * @return the MIME type of the file, from its extension, or null when unknown
	 */
	public static String getMimeType(File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		// A name without a dot has no extension. lastIndexOf takes the last one, so "a.tar.gz"
		// gives "gz".
		if (dot < 0)
			return null;
		// MimeTypeMap matches lower-case extensions. Locale.ROOT keeps the case change the same in
		// every locale.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the MIME type of the content, as its provider says or from its extension, or null when unknown
	 */
	public static String getMimeType(Uri uri) {
		// A content uri's path carries no dependable extension, so the provider is asked for the
		// type.
		if ("content".equals(uri.getScheme()))
			return AndroidUtil.getContext().getContentResolver().getType(uri);
		final String path = uri.getPath();
		return path == null ? null : getMimeType(new File(path));
	}

	/**
	 * @return the image of the content, or null when it can't be read as one
	 */
	@Nullable
	public static Bitmap getBitmap(Uri uri) {
		try (InputStream in = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
			// decodeStream returns null when the data is not an image.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException | SecurityException e) {
			LOG.warning("Failed to read %s: %s", uri, e);
			return null;
		}
	}

	/**
	 * @return what shows while an image (or else a video) loads
	 */
	public static Drawable getMediaPlaceHolder(boolean isImage) {
		return AndroidUtil.getDrawable(isImage ? R.drawable.ic_gallery_icon_image : R.drawable.ic_gallery_icon_video);
	}

	/**
	 * @param tintColor the colour of the icon; when null, outgoing messages' icons take the theme's sent text colour
	 * @param direction the direction of the attachment's message
	 * @return the icon of the kind of the attachment, shown instead of its content
	 */
	public static Drawable getAttachmentPlaceholder(EventAttachment attachment, @Nullable Integer tintColor, int direction) {
		final int icon;
		switch (MediaType.fromMimeType(attachment.getContentType())) {
			case IMAGE:
				icon = R.drawable.ic_gallery_icon_image;
				break;
			case VIDEO:
				icon = R.drawable.ic_gallery_icon_video;
				break;
			case AUDIO:
				icon = R.drawable.ic_attachment_audio;
				break;
			default:
				icon = R.drawable.ic_attachment_document;
		}
		// mutate() makes the tint change this copy only, not the drawable other views share from
		// the same resource.
		final Drawable drawable = DrawableCompat.wrap(AndroidUtil.getDrawable(icon).mutate());
		// An explicit tint always wins. Without one, incoming attachments keep the icon's own
		// colours.
		final Integer tint = tintColor != null ? tintColor
				: direction == Event.DIRECTION_OUTGOING ? Theme.getColor("@message_sent_text2") : null;
		if (tint != null)
			DrawableCompat.setTint(drawable, tint);
		return drawable;
	}

	/**
	 * @return whether the MIME type is of audio, which the app plays itself
	 */
	public static boolean isSupportedAudioFile(String mimeType) {
		return MediaType.fromMimeType(mimeType) == MediaType.AUDIO;
	}

	/**
	 * @return a name for a new file of the kind, from the time now, e.g. IMG_20240101_120000.jpg
	 */
	public static String generateFileName(MediaType type) {
		final Instant now = Instant.now();
		switch (type) {
			case IMAGE:
				return CameraFileNameFormatter.getCapturedImageName(now) + ".jpg";
			case VIDEO:
				return CameraFileNameFormatter.getCapturedVideoName(now) + ".mp4";
			case AUDIO:
				return CameraFileNameFormatter.getCapturedRecordingName(now) + ".ogg";
			default:
				// Other kinds get a name with no extension.
				return CameraFileNameFormatter.formatTemporal(now);
		}
	}

	/**
	 * @return a random file name with the extension (none when it is empty)
	 */
	public static String generateRandomFileName(String extension) {
		final String name = UUID.randomUUID().toString();
		// For example, "jpg" gives "<uuid>.jpg". The extension must not be null.
		return extension.isEmpty() ? name : name + "." + extension;
	}
}
