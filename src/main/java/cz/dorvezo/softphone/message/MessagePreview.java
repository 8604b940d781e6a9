/*
 * Shows a preview of one message: its body text plus up to four attachment thumbnails, held in
 * card slots that the layout tags by index. A caller may first hand in locally selected gallery
 * items with setUpPreview; showPreview then pairs them with the message's attachments by position
 * and prefers those local URIs over stored file content when loading thumbnails.
 */
package cz.dorvezo.softphone.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Custom view which shows preview of given {@link MessageEvent}
 * with body and attachments.
 */
public class MessagePreview extends RelativeLayout
{

	private final ImageLoader mImageLoader;

	/**
	 * Number of attachment slots, whose views are found by the tags "message_preview_attachment" +
	 * i and "message_preview_attachment_container" + i for i from 0 to 3.
	 */
	private final int mAttachmentsDisplay = 4;

	private final List<Uri> mPreviewUris = new ArrayList<>();

	public MessagePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.message_preview, this);
		findViewById(R.id.preview_layout).setBackgroundColor(Theme.getColor("@message_bottom_container_background"));

		mImageLoader = ImageLoader.create(context);
	}

	/**
	 * Hides every attachment card so that slots used by an earlier, larger preview do not stay
	 * visible.
	 */
	@SuppressLint("CutPasteId") private void resetVisibility()
	{
		for (int i = 0; i < mAttachmentsDisplay; i++)
		{
			final CardView cardContainer = findViewWithTag("message_preview_attachment_container" + i);
			cardContainer.setVisibility(GONE);
		}
	}

	public void showProgress(boolean visible)
	{
		final View progressForeground = findViewById(R.id.message_preview_progress);
		progressForeground.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Cards are only made visible for attachments that exist, so a message with two attachments
	 * shows slots 0 and 1 and leaves 2 and 3 hidden by resetVisibility.
	 */
	public void showPreview(@NonNull final MessageEvent event)
	{
		resetVisibility();

		((TextView)findViewById(R.id.message_preview_text)).setText(event.getBody());

		final int attachCount = event.getAttachmentCount();
		if (attachCount >= 1)
		{
			for (int i = 0; i < attachCount; i++)
			{
				final EventAttachment attachment = event.getAttachmentAt(i);
				// The i-th stored URI belongs to the i-th attachment; when there are fewer URIs
				// than attachments, the rest get null and fall back to stored content.
				final Uri uri = !mPreviewUris.isEmpty() && i < mPreviewUris.size() ? mPreviewUris.get(i) : null;

				final ImageView mediaPreview = findViewWithTag("message_preview_attachment" + i);
				final CardView cardContainer = findViewWithTag("message_preview_attachment_container" + i);

				loadMediaContent(attachment, uri, mediaPreview);
				cardContainer.setVisibility(VISIBLE);

				// Stops after the fourth slot, so a message with six attachments shows only
				// attachments 0 to 3.
				if (i == mAttachmentsDisplay - 1)
				{
					break;
				}
			}
		}
	}

	/**
	 * URIs are stored in the collection's iteration order, which must match the attachment order
	 * that showPreview later uses for pairing.
	 */
	public void setUpPreview(@NonNull final Collection<GalleryItem> selectedUris)
	{
		clearPreview();
		for (GalleryItem item : selectedUris)
		{
			mPreviewUris.add(item.getUri());
		}

	}

	public void clearPreview()
	{
		mPreviewUris.clear();
	}

	/**
	 * Attachments without available content, or that are neither image nor video, get a
	 * placeholder drawn as for an incoming message; the others load a square thumbnail of
	 * LOCAL_PREVIEW_DIM per side.
	 */
	private void loadMediaContent(@NonNull final EventAttachment attachment, final Uri local, @NonNull final ImageView previewImage)
	{
		if (!attachment.isContentAvailable() || (!attachment.isImage() && !attachment.isVideo()))
		{
			final Drawable placeholder = MediaUtils.getAttachmentPlaceholder(attachment, null, Event.DIRECTION_INCOMING);
			previewImage.setImageDrawable(placeholder);
		}
		else
		{
			// A local URI from setUpPreview wins; otherwise the URI comes from the file storage
			// for the attachment's content.
			final Uri attachUri = local == null ? FileStorageManager.getInstance().getUri(attachment.getContent()) : local;
			mImageLoader.loadPreview(attachUri,
									 MediaUtils.getMediaPlaceHolder(attachment.isImage()),
									 previewImage,
									 new Size(MediaUtils.LOCAL_PREVIEW_DIM, MediaUtils.LOCAL_PREVIEW_DIM),
									 null, (view, isZoom) -> {
									 });
		}
	}
}
