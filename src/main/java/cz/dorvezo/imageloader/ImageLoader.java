/*
 * Declares the avatar and image loading operations the app uses, with a static factory that builds
 * the Glide-backed implementation for a context. Results come back through listeners. These
 * deliver a single bitmap, an array of drawables for an event stream, or an image view with a
 * success flag. loadImageInWorker instead returns its bitmap directly. load and asBitmap hand out
 * plain Glide request builders for callers that set up requests themselves.
 */
package cz.dorvezo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Size;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.quickdial.QuickDialItem;

import java.io.File;

public interface ImageLoader
{
	/**
	 * Each call makes a new implementation bound to Glide's request manager for the given context,
	 * so its requests follow that context's lifecycle.
	 */
	static ImageLoader create(@NonNull Context context)
	{
		return new ImageLoaderImpl(context, Glide.with(context));
	}

	/**
	 * large picks the large photo over the regular one. The overloads with a dimension add an
	 * optional square pixel size, where null means no size override.
	 */
	void loadContactAvatar(Contact contact, boolean large, BitmapLoadListener imageLoadListener);

	void loadContactAvatar(Contact contact, boolean large, @Nullable Integer dimension, BitmapLoadListener imageLoadListener);

	void loadContactAvatar(ContactId contactId, boolean large, BitmapLoadListener imageLoadListener);

	void loadContactAvatar(ContactId contactId, boolean large, @Nullable Integer dimension, BitmapLoadListener imageLoadListener);

	void loadStreamPartyAvatar(StreamParty streamParty, boolean large, BitmapLoadListener bitmapLoadListener);

	void loadStreamPartyAvatar(StreamParty streamParty, boolean large, @Nullable Integer dimension, BitmapLoadListener bitmapLoadListener);

	/**
	 * Load avatar bitmap for receiving notifications
	 * Method is helper when loading avatar bitmap for notifications specific, because size of bitmap
	 * with to height is always 40dp.
	 */
	void loadNotificationAvatar(StreamParty streamParty, boolean large, BitmapLoadListener bitmapLoadListener);

	void loadQuickDialAvatar(String recordId, boolean large, BitmapLoadListener imageLoadListener);

	void loadQuickDialAvatar(QuickDialItem quickDialItem, boolean large, BitmapLoadListener imageLoadListener);

	void loadQuickDialAvatar(QuickDialItem quickDialItem, int dimension, BitmapLoadListener imageLoadListener);

	void loadEventStreamDrawables(EventStream eventStream, DrawablesLoadListener drawablesLoadListener);

	void loadImage(Uri imageUri, @Nullable Integer squareDimension, @NonNull BitmapLoadListener imageLoadListener);

	/**
	 * Blocking load meant for a background thread, with the width and height taken from dimension.
	 */
	Bitmap loadImageInWorker(Uri imageUri, @Nullable Size dimension);

	RequestBuilder<Drawable> load(String url);

	RequestBuilder<Drawable> load(File file);

	RequestBuilder<Bitmap> asBitmap();

	/**
	 * Shows the placeholder at once, then the loaded preview in the view, and reports the outcome
	 * through the listener. Dimensions and transform are optional.
	 */
	void loadPreview(File file, Drawable placeholder, ImageView imageView, @Nullable Size dimensions, @Nullable Transform<Bitmap> transform, ImageViewLoadListener imageViewLoadListener);

	void loadPreview(Uri imageUri, Drawable placeholder, ImageView imageView, @Nullable Size dimensions, @Nullable Transform<Bitmap> transform, ImageViewLoadListener imageViewLoadListener);

	/**
	 * Receives a single loaded bitmap, or null when the implementation could not produce one.
	 */
	interface BitmapLoadListener
	{
		void onBitmapLoadFinished(Bitmap bitmap);
	}

	/**
	 * Receives all drawables gathered for one event stream in a single array.
	 */
	interface DrawablesLoadListener
	{
		void onDrawablesLoadingFinished(Drawable[] drawables);
	}

	/**
	 * Told which view finished loading and whether the preview was shown.
	 */
	interface ImageViewLoadListener
	{
		void onImageViewLoadFinished(ImageView imageView, boolean success);
	}
}
