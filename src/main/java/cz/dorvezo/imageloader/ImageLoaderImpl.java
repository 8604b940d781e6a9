/*
 * Implements image loading on top of a Glide request manager. Avatar requests for stream parties,
 * contact ids and quick-dial records are resolved step by step to a local photo file. That file
 * becomes a Uri through the file storage manager and is passed to loadImage, which decodes a
 * bitmap without disk caching and reports it, or null, to the listener. Previews load straight
 * into image views. A weak map from each view to its pending target lets a new preview request
 * cancel the one still running for the same view.
 */
package cz.dorvezo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.Units;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings("WeakerAccess")
public class ImageLoaderImpl implements ImageLoader
{
	private static final Log LOG = new Log(ImageLoaderImpl.class);

	private final Context mContext;
	private final RequestManager mGlide;
	/**
	 * Pending preview target per image view, with weak keys so a discarded view drops its entry.
	 * An entry is removed by its own target when it finishes, or replaced by the next request for
	 * that view.
	 */
	private final Map<ImageView, CustomTarget<?>> mPreviewTargets = new WeakHashMap<>();

	/**
	 * Notification avatar edge in pixels, converted from 40dp once when the loader is built.
	 */
	private final int notificationDimensions = Units.dp(40);

	public ImageLoaderImpl(Context context, RequestManager glide)
	{
		mContext = context;
		mGlide = glide;
	}

	@Override
	public void loadEventStreamDrawables(EventStream eventStream, DrawablesLoadListener drawablesLoadListener)
	{
		// A fresh helper per call keeps the counter and collected drawables of one stream apart
		// from those of another call.
		new EventStreamDrawableLoader(eventStream, this, drawablesLoadListener).load();
	}

	@Override
	public void loadStreamPartyAvatar(StreamParty streamParty, boolean large, Integer dimension, BitmapLoadListener bitmapLoadListener)
	{
		// The party's resolved contact source picks the path. Address book and smart contacts go
		// through the contact id, "qd" through the quick-dial record, and any other value reports
		// null at once.
		switch (streamParty.resolveContactPriority(null))
		{
		case "contacts":
		case "smartContacts":
			loadContactAvatar(streamParty.contactId, large, dimension, bitmapLoadListener);
			break;
		case "qd":
			QuickDialItem item = QuickDialUtil.getStorage().getItem(streamParty.quickDialRecordId);
			if (item != null)
			{
				// With an explicit size the item loads at that pixel size. Otherwise the small
				// quick-dial icon size is used, since large is not consulted in this branch.
				if (dimension != null) loadQuickDialAvatar(item, dimension, bitmapLoadListener);
				else loadQuickDialAvatar(item, false, bitmapLoadListener);
			}
			else
			{
				bitmapLoadListener.onBitmapLoadFinished(null);
			}
			break;
		default:
			bitmapLoadListener.onBitmapLoadFinished(null);
			break;
		}
	}

	@Override
	public void loadStreamPartyAvatar(StreamParty streamParty, boolean large, BitmapLoadListener bitmapLoadListener)
	{
		// Same routing as the sized overload, but the quick-dial record is looked up by id inside
		// loadQuickDialAvatar, which reports null when no item is found.
		switch (streamParty.resolveContactPriority(null))
		{
		case "contacts":
		case "smartContacts":
			loadContactAvatar(streamParty.contactId, large, bitmapLoadListener);
			break;
		case "qd":
			loadQuickDialAvatar(streamParty.quickDialRecordId, large, bitmapLoadListener);
			break;
		default:
			bitmapLoadListener.onBitmapLoadFinished(null);
			break;
		}
	}

	@Override
	public void loadContactAvatar(ContactId contactId, boolean large, BitmapLoadListener imageLoadListener)
	{
		loadContactAvatar(contactId, large, null, imageLoadListener);
	}

	@Override
	public void loadNotificationAvatar(StreamParty streamParty, boolean large, BitmapLoadListener imageLoadListener)
	{
		// Goes through the sized overload so every notification avatar is requested as a 40dp
		// square.
		loadStreamPartyAvatar(streamParty, large, notificationDimensions, imageLoadListener);
	}

	@Override
	public void loadContactAvatar(ContactId contactId, boolean large, @Nullable Integer dimension, BitmapLoadListener imageLoadListener)
	{
		Json.Dict contactDict = null;
		// A null id, or a source the contact filter rejects, skips the lookup and ends as a null
		// bitmap.
		if (contactId != null && ContactFilterHelper.isValidContactSource(contactId.source))
		{
			contactDict = Instance.Contacts.get(contactId);
		}

		if (contactDict != null)
		{
			loadContactAvatar(new Contact(contactDict), large, dimension, imageLoadListener);
		}
		else
		{
			imageLoadListener.onBitmapLoadFinished(null);
		}
	}

	@Override
	public void loadContactAvatar(Contact contact, boolean large, BitmapLoadListener imageLoadListener)
	{
		loadContactAvatar(contact, large, null, imageLoadListener);
	}

	@Override
	public void loadContactAvatar(Contact contact, boolean large, @Nullable Integer dimension, BitmapLoadListener imageLoadListener)
	{
		// The chosen path becomes a Uri through the file storage manager, and loadImage reports
		// null if that Uri is null.
		File photoPath = large ? contact.getLargePhotoPath() : contact.getPhotoPath();
		loadImage(FileStorageManager.getInstance().getUri(photoPath), dimension, imageLoadListener);
	}

	@Override
	public void loadQuickDialAvatar(String quickDialId, boolean large, BitmapLoadListener imageLoadListener)
	{
		QuickDialItem item = QuickDialUtil.getStorage().getItem(quickDialId);
		loadQuickDialAvatar(item, large, imageLoadListener);
	}

	@Override
	public void loadQuickDialAvatar(QuickDialItem quickDialItem, boolean large, BitmapLoadListener imageLoadListener)
	{
		// Large avatars are sized to the screen width and small ones to the quick-dial icon
		// dimension resource, truncated to whole pixels.
		int avatarSize = large ? AndroidUtil.getScreenWidth() : (int) mContext.getResources().getDimension(R.dimen.dimen_qd_icon);
		if (quickDialItem != null)
		{
			loadQuickDialAvatar(quickDialItem, avatarSize, imageLoadListener);
		}
		else
		{
			imageLoadListener.onBitmapLoadFinished(null);
		}
	}

	@Override
	public void loadQuickDialAvatar(QuickDialItem quickDialItem, int dimension, BitmapLoadListener imageLoadListener)
	{
		// An item with no stored file id has no photo, so the listener gets null without Glide
		// being used.
		if (TextUtils.isEmpty(quickDialItem.getFileId()))
		{
			imageLoadListener.onBitmapLoadFinished(null);
			return;
		}

		// The file id and extension resolve to the photo file's path.
		File photoPath = SoftphoneGuiContext.instance().pathFromId(quickDialItem.getFileId(), quickDialItem.getFileExt());
		loadImage(FileStorageManager.getInstance().getUri(photoPath), dimension, imageLoadListener);
	}

	@Override
	public void loadImage(Uri imageUri, @Nullable Integer dimension, @NonNull BitmapLoadListener imageLoadListener)
	{
		if (imageUri == null)
		{
			imageLoadListener.onBitmapLoadFinished(null);
			return;
		}

		// Disk caching is off, so nothing is written to or read from Glide's disk cache for these
		// bitmaps.
		RequestBuilder<Bitmap> builder = mGlide.asBitmap().load(imageUri)
				.diskCacheStrategy(DiskCacheStrategy.NONE);

		if (dimension != null)
		{
			// override with one value asks for a square, e.g. a dimension of 120 requests a 120 x
			// 120 bitmap.
			builder = builder.override(dimension);
		}

		// The anonymous target holds the listener. Success passes the bitmap on, and failure logs
		// at debug level and passes null.
		builder.into(new CustomTarget<Bitmap>()
		{
			@Override
			public void onLoadCleared(Drawable placeholder)
			{
			}

			@Override
			public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
			{
				imageLoadListener.onBitmapLoadFinished(resource);
			}

			@Override
			public void onLoadFailed(Drawable errorDrawable)
			{
				LOG.debug("Failed to load image : " + imageUri);
				imageLoadListener.onBitmapLoadFinished(null);
			}
		});
	}

	@Override
	public Bitmap loadImageInWorker(Uri imageUri, @Nullable Size dimension)
	{
		// On the main thread it returns null at once instead of blocking on the future.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
			return null;
		Bitmap bitmap = null;
		try
		{
			// submit starts the load, and get blocks until Glide delivers the bitmap at the
			// requested width and height.
			bitmap = mGlide.asBitmap().load(imageUri).submit(dimension.getWidth(), dimension.getHeight()).get();
		}
		catch (Exception e)
		{
			LOG.debug("Failed to load image : " + imageUri);
		}
		return bitmap;
	}

	@Override
	public void loadPreview(File file, Drawable placeholder, ImageView imageView, @Nullable Size dimensions, @Nullable Transform<Bitmap> transform, ImageViewLoadListener imageViewLoadListener)
	{
		loadPreviewInternal(file, placeholder, imageView, dimensions, transform, imageViewLoadListener);
	}

	@Override
	public void loadPreview(Uri file, Drawable placeholder, ImageView imageView, @Nullable Size dimensions, @Nullable Transform<Bitmap> transform, ImageViewLoadListener imageViewLoadListener)
	{
		loadPreviewInternal(file, placeholder, imageView, dimensions, transform, imageViewLoadListener);
	}

	private void loadPreviewInternal(Object imageSource, Drawable placeholder, ImageView imageView, @Nullable Size dimensions, @Nullable Transform<Bitmap> transform, ImageViewLoadListener imageViewLoadListener)
	{
		// Clearing the view and the stored target stops an earlier request bound to this view
		// before the new one is started.
		mGlide.clear(imageView);
		CustomTarget<?> previousTarget = mPreviewTargets.remove(imageView);
		if (previousTarget != null && previousTarget.getRequest() != null && previousTarget.getRequest().isRunning()) mGlide.clear(previousTarget);
		if (placeholder != null)
		{
			// The placeholder gets the same transform through ImageUtil, so its shape matches the
			// preview that replaces it.
			imageView.setImageDrawable(transform == null ? placeholder : ImageUtil.applyTransform(placeholder, transform));
		}

		// Only File and Uri sources are handled, and anything else reports failure before a
		// request is built.
		final boolean isFile;
		if (imageSource instanceof File)
		{
			isFile = true;
		}
		else if (imageSource instanceof Uri)
		{
			isFile = false;
		}
		else
		{
			LOG.debug("Can't load preview for resource  : " + imageSource);
			imageViewLoadListener.onImageViewLoadFinished(imageView, false);
			return;
		}

		// A GIF is detected by the name ending in ".gif", taken from the file or resolved from the
		// Uri.
		final boolean isGif = isFile ? ((File) imageSource).getName().endsWith(".gif") :
				FileUtil.getFileNameFromUri(mContext, (Uri) imageSource).endsWith(".gif");

		// A video is detected by MIME type, and its preview later gets a play badge drawn over the
		// decoded frame.
		final boolean isVideo = isFile ? MediaType.fromMimeType(MediaUtils.getMimeType((File) imageSource)) == MediaType.VIDEO :
				MediaType.fromMimeType(MediaUtils.getMimeType((Uri) imageSource)) == MediaType.VIDEO;

		RequestOptions requestOptions = new RequestOptions();
		// Unlike avatar loads, previews use every disk cache strategy, so a repeated preview can
		// come from cache.
		requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
		if (transform != null)
		{
			// The Transform supplies its Glide transformations as an array, applied in one
			// transform call.
			requestOptions = requestOptions.transform(transform.getArray());
		}

		if (dimensions != null)
		{
			requestOptions = requestOptions.override(dimensions.getWidth(), dimensions.getHeight());
		}

		if (isGif)
		{
			// GIFs decode as animated drawables. The returned target is stored so a later request
			// for the same view can cancel it.
			mPreviewTargets.put(imageView, mGlide.asGif()
					.apply(requestOptions)
					.load(imageSource)
					.into(new CustomTarget<GifDrawable>()
					{
						@Override
						public void onResourceReady(@NonNull GifDrawable resource, @Nullable Transition<? super GifDrawable> transition)
						{
							// The map entry is removed only while it still points to this target,
							// so an entry written by a newer request stays.
							mGlide.clear(imageView);
							if (mPreviewTargets.get(imageView) == this) mPreviewTargets.remove(imageView);
							// Stopping before the drawable is set and starting it afterwards
							// begins the animation once the view holds it.
							resource.stop();
							imageView.setImageDrawable(resource);
							resource.start();
							imageViewLoadListener.onImageViewLoadFinished(imageView, true);
						}

						@Override
						public void onLoadFailed(Drawable errorDrawable)
						{
							LOG.debug("Failed to load preview for resource  : " + imageSource);
							if (mPreviewTargets.get(imageView) == this) mPreviewTargets.remove(imageView);
							imageViewLoadListener.onImageViewLoadFinished(imageView, false);
						}

						@Override
						public void onLoadCleared(@Nullable Drawable placeholder)
						{
						}
					}));
		}
		else
		{
			mPreviewTargets.put(imageView, mGlide.asBitmap()
					.apply(requestOptions)
					.load(imageSource)
					.into(new CustomTarget<Bitmap>()
					{
						@Override
						public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
						{
							mGlide.clear(imageView);
							if (mPreviewTargets.get(imageView) == this) mPreviewTargets.remove(imageView);
							if (isVideo)
							{
								// The badge is the play icon over a circle in the badge colour
								// about 10% wider than the icon. For example, a 24 px icon gets a
								// 26 px circle, since 24 * 1.1 = 26.4 is cast down.
								Bitmap playBitmap = AvatarDrawable.drawableToBitmap(mContext.getDrawable(R.drawable.ic_play_arrow_24px));
								Bitmap circularBackground = DrawableUtil.getCircleCropBitmap(DrawableUtil.getColorBitmap(mContext.getResources().getColor(R.color.play_video_btn_bg_color, null), (int) (playBitmap.getWidth() * 1.1f)));
								Bitmap bitmap = DrawableUtil.mergeOverlayImage(resource, circularBackground, playBitmap);
								imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
							}
							else
							{
								imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), resource));
							}
							imageViewLoadListener.onImageViewLoadFinished(imageView, true);
						}

						@Override
						public void onLoadFailed(@Nullable Drawable placeholder)
						{
							LOG.debug("Failed to load preview for resource  : " + imageSource);
							if (mPreviewTargets.get(imageView) == this) mPreviewTargets.remove(imageView);
							imageViewLoadListener.onImageViewLoadFinished(imageView, false);
						}

						@Override
						public void onLoadCleared(@Nullable Drawable placeholder)
						{
						}
					}));
		}
	}

	@Override
	public RequestBuilder<Drawable> load(String url)
	{
		// Plain Glide builders, left for the caller to configure and send to a target.
		return mGlide.load(url);
	}

	@Override
	public RequestBuilder<Drawable> load(File file)
	{
		return mGlide.load(file);
	}

	@Override
	public RequestBuilder<Bitmap> asBitmap()
	{
		return mGlide.asBitmap();
	}
}
