/*
 * Loads the image at the URI from the fragment arguments into a CropImageView, lets the user reset
 * it or rotate it in 90 degree steps, and on acceptance saves the cropped bitmap and hands it on
 * as one gallery item. onCreateView parses the arguments and binds views; onViewCreated then
 * creates the image loader and starts the load, whose callbacks use those views. The accept button
 * stays disabled until a usable bitmap arrives. Load and save failures end with a toast and
 * onDiscard.
 */
package cz.dorvezo.softphone.media.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

public class CropFragment extends Fragment implements MediaProvider, SystemUIControlFragment {
	public static final String ARG_URI = "mediaUri";
	private static final Log LOG = new Log(CropFragment.class);

	private final boolean mShortFlow;

	private ImageLoader mImageLoader;

	private Uri mMediaUri;
	private MediaType mMediaType;
	private CropImageView mCropImageView = null;
	private View mLoadingView;
	private View mAcceptView;

	public CropFragment() {
		mShortFlow = false;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Unlike a load failure, missing arguments throw instead of discarding.
		if (getArguments() == null || getArguments().getString(ARG_URI) == null) {
			throw new IllegalArgumentException("Invalid usage of CropFragment. ARG_URI argument needed!");
		}

		mMediaUri = Uri.parse(getArguments().getString(ARG_URI));
		// The media type, taken from the source URI's MIME type, later names the saved file.
		mMediaType = MediaType.fromMimeType(MediaUtils.getMimeType(mMediaUri));
		View root = inflater.inflate(R.layout.fragment_crop, container, false);

		mCropImageView = root.findViewById(R.id.cropView);
		mLoadingView = root.findViewById(R.id.loading);
		mAcceptView = root.findViewById(R.id.crop_image_ok);

		root.findViewById(R.id.crop_reset).setOnClickListener(v -> mCropImageView.reset());
		root.findViewById(R.id.crop_rotate_left).setOnClickListener(v -> mCropImageView.rotate(-90));
		root.findViewById(R.id.crop_rotate_right).setOnClickListener(v -> mCropImageView.rotate(90));
		root.findViewById(R.id.crop_image_ok).setOnClickListener(v -> accept());
		root.findViewById(R.id.crop_image_cancel).setOnClickListener(v -> cancel());

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getSystemUIController().hideSystemBars(getViewLifecycleOwner())
				.observe(getViewLifecycleOwner(),
						insets -> view.findViewById(R.id.crop_layout).setPadding(0, 0, 0, insets.insetBottom));

		mImageLoader = ImageLoader.create(requireContext());

		startLoadBitmap(mMediaUri);
	}

	private void accept() {
		Bitmap bitmap = mCropImageView.getResult();

		// A missing crop result is treated as cancellation, with no toast.
		if (bitmap == null) {
			cancel();
		} else {
			String fileName = MediaUtils.generateFileName(mMediaType);
			String mimeType = MediaUtils.getMimeType(mMediaUri);
			FileStorage fileStorage = FileStorageManager.getInstance();
			// If this save returns null the bitmap goes to the cache; if both fail the user sees a
			// toast and the flow is discarded, and the item is labelled with the source URI's MIME
			// type.
			Uri uri = fileStorage.save(bitmap, fileName, 1);
			if (uri == null) {
				LOG.warning("Failed to save crop sample to app shared storage, saving to cache.");
				uri = fileStorage.saveToCache(bitmap, fileName);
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

	private void cancel() {
		getInterface().onDiscard();
	}

	private void doneLoadBitmap(@Nullable Bitmap bitmap, @Nullable RectF requestBounds, int orientation) {
		mLoadingView.setVisibility(View.GONE);

		// cancel if failed
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			ToastUtil.shortToast(R.string.cannot_load_image);
			cancel();
			return;
		}

		// The shown caller always passes orientation 0; accept is enabled only now, once the view
		// holds an image.
		mCropImageView.initialize(bitmap, orientation);
		mAcceptView.setEnabled(true);
	}

	private void startLoadBitmap(@Nullable Uri uri) {
		if (uri == null) {
			ToastUtil.shortToast(R.string.cannot_load_image);

			cancel();

			return;
		}

		// Accept stays disabled and the spinner visible for the whole load.
		mAcceptView.setEnabled(false);
		mLoadingView.setVisibility(View.VISIBLE);

		int screenHeight = AndroidUtil.getScreenHeight();
		Rect originalbounds = new Rect();
		// override with one value requests that size in both dimensions and fitCenter scales the
		// image to fit inside it keeping the aspect ratio, so neither side exceeds the screen
		// height; disk caching is off.
		mImageLoader.asBitmap()
				.load(uri)
				.override(screenHeight)
				.fitCenter()
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
						doneLoadBitmap(resource,new RectF(originalbounds), 0);
					}

					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable) {
						super.onLoadFailed(errorDrawable);
						// A failed load gets the same toast as an unusable bitmap and discards the
						// flow.
						ToastUtil.shortToast(R.string.cannot_load_image);
						cancel();
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
					}
				});
	}
}
