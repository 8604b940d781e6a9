/*
 * Runs a media picking screen that returns GalleryItem objects to its caller. onCreate reads the
 * source type and the enabled media kinds from the launching intent, then collects the permission
 * groups that source needs and shows PermissionsFragment. When access is granted, the stored
 * OnPermissionListener either launches the system file picker or shows CameraFragment. Picked
 * files go through onFilesSelected, either to CropFragment or straight back to the caller. Camera
 * captures go to CameraResultFragment. mPicking is saved across recreation so a restored screen
 * waits for the open picker instead of launching it again.
 */
package cz.dorvezo.softphone.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.camera.CameraResultFragment;
import cz.dorvezo.softphone.media.crop.CropFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlDelegate;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaActivity extends Activity implements CameraFragment.CameraFragmentInterface, PermissionsFragment.PermissionFragmentInterface, MediaProviderInterface, SystemUIControlDelegate
{
	/**
	 * Keys read from the launching intent. A missing media source type cancels the screen at once.
	 */
	public static final String EXTRA_MEDIA_SOURCE_TYPE = "_media_source_type";
	public static final String EXTRA_TITLE = "_title";
	public static final String EXTRA_ENABLE_IMAGE = "_enable_image";
	public static final String EXTRA_ENABLE_VIDEO = "_enable_video";
	public static final String EXTRA_ENABLE_AUDIO = "_enable_audio";
	public static final String EXTRA_CROP_AFTER = "_crop_after";
	public static final String EXTRA_SINGLE_IMAGE = "_single_image";
	public static final String RESULT_EXTRA_GALLERY_ITEMS = "gallery_item_list";

	/**
	 * Values accepted for EXTRA_MEDIA_SOURCE_TYPE, and the values that MeadiaType restricts.
	 */
	public static final int TYPE_DOCUMENT = 0;
	public static final int TYPE_GALLERY = 1;
	public static final int TYPE_CAMERA = 2;
	public static final int TYPE_CROP = 3;
	static private final Log LOG = new Log(MediaActivity.class);
	/** the device's picker is open: recreated, the screen waits for its result */
	private static final String STATE_PICKING = "picking";

	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {TYPE_DOCUMENT, TYPE_GALLERY, TYPE_CAMERA, TYPE_CROP})
	public @interface MeadiaType { }

	/**
	 * Holds -1 when the intent carried no source type. onCreate stops early in that case.
	 */
	private int mMediaType;
	private ActivityResultLauncher<SAFContracts.ContentFilter> mFilePicker;
	/**
	 * Filled in onCreate before requestPermissions runs, and read by PermissionsFragment through
	 * requestPermissions(). While it is empty, no permission fragment is shown.
	 */
	private final List<Integer> mPermissionGroups = new ArrayList<>();
	private OnPermissionListener  mPermissionListener;
	private FrameLayout mContainer;
	private final boolean uiHidden = false;
	private SystemUIController systemUIController;
	/**
	 * True from the picker launch until onFilesSelected runs. It is stored in the saved state
	 * under STATE_PICKING.
	 */
	private boolean mPicking;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_activity);

		startImmersiveMode();

		mContainer = findViewById(R.id.fragment_container);
		mMediaType = getIntent().getIntExtra(EXTRA_MEDIA_SOURCE_TYPE, -1);

		final boolean supportImage = getIntent().getBooleanExtra(EXTRA_ENABLE_IMAGE, true);
		final boolean supportVideo = getIntent().getBooleanExtra(EXTRA_ENABLE_VIDEO, true);
		final boolean supportAudio = getIntent().getBooleanExtra(EXTRA_ENABLE_AUDIO, true);
		final boolean singleImage = getIntent().getBooleanExtra(EXTRA_SINGLE_IMAGE, false);
		// Virtual files are offered only for document picking, and only on API 24 or later.
		final boolean supportVirtualFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mMediaType == TYPE_DOCUMENT;
		final Set<MediaType> supportedMedia = new HashSet<>();
		// The extras are read before this check, but the picker is not registered when the type is
		// missing.
		if (mMediaType == -1)
		{
			cancelActivity();
			LOG.error("Media Type was not set to MediaActivity");
			return;
		}

		// Registration happens on every creation, before the activity starts. This lets a picker
		// result that arrives after recreation still reach onFilesSelected.
		mFilePicker = registerForActivityResult(new SAFContracts.GetFiles(), this::onFilesSelected);

		switch (mMediaType)
		{
			// Falls through into the document case. For example, gallery picking with video
			// disabled ends with {IMAGE} plus the storage permission. Document picking adds TEXT,
			// APPLICATION and, if enabled, AUDIO.
			case TYPE_GALLERY:
				if (supportImage)
					supportedMedia.add(MediaType.IMAGE);

				if (supportVideo)
					supportedMedia.add(MediaType.VIDEO);
				// gallery continues with the same picker flow as documents
			case TYPE_DOCUMENT:
				mPermissionGroups.add(PermissionsFragment.STORAGE_READ);
				if (mMediaType == TYPE_DOCUMENT)
				{
					supportedMedia.add(MediaType.TEXT);
					supportedMedia.add(MediaType.APPLICATION); // APPLICATION is used in PDFs and zip files. Selector would let us choose from other types as well, but we could only read PDFs
					if (supportAudio)
						supportedMedia.add(MediaType.AUDIO);
				}
				// A restored screen whose picker is still open skips both the permission request
				// and the launch. The result then arrives through mFilePicker.
				mPicking = savedInstanceState != null && savedInstanceState.getBoolean(STATE_PICKING);
				if (!mPicking)
					requestPermissions((granted, permissions) -> {
						// Set before launch so that a save while the picker is open records it.
						mPicking = true;
						mFilePicker.launch(new SAFContracts.ContentFilter
								.Builder()
								.setMediaTypes(supportedMedia)
								.setSingleSelect(singleImage)
								.setSupportVirtualFiles(supportVirtualFiles)
								.build());
					});
				break;
			case TYPE_CAMERA:
				mPermissionGroups.add(PermissionsFragment.CAMERA);
				final Bundle cameraArguments = new Bundle();
				// Tells CameraFragment which capture kinds to allow, mirroring the image and video
				// extras.
				cameraArguments.putBoolean("_capture_image", supportImage);
				cameraArguments.putBoolean("_capture_video", supportVideo);
				requestPermissions((granted, permissions) -> requestFragment(CameraFragment.class, cameraArguments));
				break;
		}

		// Hiding makes the bars overlay the content, makes the navigation bar transparent and
		// hides only the status bar. Restoring shows the status bar and ends the overlay.
		systemUIController = new SystemUIController()
		{
			@Override
			public void hideSystemBars()
			{
				//Change insets mode and make background transparent
				setSystemBarsOverlay(getWindow(), true);
				setSystemBarsTransparent(getWindow(), WindowInsetsCompat.Type.navigationBars());
				//Hide only status bar
				hideSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
			}

			@Override
			public void restoreSystemBars()
			{
				showSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
				setSystemBarsOverlay(getWindow(), false);
			}

			@Override
			public View getContentView()
			{
				return MediaActivity.this.getContentView();
			}
		};
	}

	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (SecurityException e)
		{
			// A SecurityException while starting clears every fragment on the back stack and
			// rebuilds the activity.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			//restart activity
			recreate();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back is handled first. If that leaves the container empty, for example after popping
		// CameraFragment, the caller gets a cancelled result.
		if (mContainer.getChildCount() == 0 )
			cancelActivity();

	}

	/**
	 * Reuses a fragment already added under its class name as tag, or creates one through its
	 * no-argument constructor. Arguments are set only when non-empty. Only new fragments other
	 * than PermissionsFragment join the back stack, so going back never returns to the permission
	 * screen.
	 */
	private void requestFragment(@NonNull  Class<? extends Fragment> fragmentClass, @Nullable Bundle arguments)
	{
		final String fragmentName = fragmentClass.getName();

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
		final boolean isNewFragment = fragment == null;
		if (isNewFragment)
		{
			try
			{
				fragment = fragmentClass.newInstance();
			} catch (IllegalAccessException | InstantiationException e)
			{
				LOG.error("wrong fragment requested: " + e);
				return;
			}
		}

		if (arguments != null && !arguments.isEmpty())
			fragment.setArguments(arguments);

		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(mContainer.getId(), fragment, fragmentName);
		if (isNewFragment && !(fragment instanceof PermissionsFragment))
			transaction.addToBackStack(fragment.getTag());
		transaction.commit();
	}

	/**
	 * Removes only the first fragment whose class matches exactly, in its own committed
	 * transaction. With clearStack set, the whole back stack is popped as well.
	 */
	private void removeFragment(@NonNull Class<? extends Fragment> fragmentClass, boolean clearStack)
	{
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : getSupportFragmentManager().getFragments())
		{
			if (fragment.getClass().equals(fragmentClass))
			{
				transaction.remove(fragment).commit();
				if (clearStack)
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			}
		}
	}

	/**
	 * Replaces any earlier listener. Only the latest one runs after a grant.
	 */
	private void requestPermissions(@NonNull OnPermissionListener listener)
	{
		mPermissionListener = listener;
		if (!mPermissionGroups.isEmpty())
			requestFragment(PermissionsFragment.class, null);
	}

	@MainThread
	public void cancelActivity()
	{
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		finishWithResult(RESULT_CANCELED, null);
	}

	@MainThread
	public void finishWithResult(final GalleryItem result)
	{
		final Intent data = new Intent();
		data.putExtra(RESULT_EXTRA_GALLERY_ITEMS, new GalleryItem[]{result});
		finishWithResult(RESULT_OK, data);
	}

	@MainThread
	public void finishWithResult(final GalleryItem[] result)
	{
		final Intent data = new Intent();
		data.putExtra(RESULT_EXTRA_GALLERY_ITEMS, result);
		finishWithResult(RESULT_OK, data);
	}

	/**
	 * The result is set before finish so the caller receives it.
	 */
	private void finishWithResult(int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}

	@Override
	public List<Integer> requestPermissions()
	{
		return mPermissionGroups;
	}

	@Override
	public void onPermissionResult(boolean granted, List<Integer> permissionGroups)
	{
		removeFragment(PermissionsFragment.class, true);

		if (!granted)
		{
			cancelActivity();
			LOG.error("missing permissions in MediaActivity");
			return;
		}

		if (mPermissionListener != null)
			mPermissionListener.onPermission(granted, permissionGroups);
	}

	public interface OnPermissionListener
	{
		void onPermission(boolean granted, List<Integer> permissionGroups);
	}

	@Override
	public SystemUIController getSystemUIController()
	{
		return systemUIController;
	}

	@Override
	public int getCameraUseCase()
	{
		return 7;
	}

	@Override
	public int getFlashUiModeSetting()
	{
		return 1;
	}

	@Override
	public boolean shouldShowCapturingUi()
	{
		return true;
	}

	@Override
	public void onCameraResult(final File file, MediaType type)
	{
		final Bundle cameraResultInputs = new Bundle();
		final Uri photoUri = FileStorageManager.getInstance().getUri(file);

		if (photoUri != null)
			cameraResultInputs.putString("mediaUri", photoUri.toString());

		requestFragment(CameraResultFragment.class, cameraResultInputs);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PICKING, mPicking);
	}

	private void onFilesSelected(List<Uri> files)
	{
		// Cleared first so that later saves no longer report an open picker.
		mPicking = false;
		// An empty selection is treated as a discard and cancels.
		if (files.isEmpty())
			onDiscard();
		else
		{
			// With cropping requested, only the first picked file is cropped and any others are
			// dropped.
			if (getIntent().getExtras().getBoolean(EXTRA_CROP_AFTER, false))
				onCropRequested(getGalleryItems(files)[0].getUri());
			else
				onProvideMedia(getGalleryItems(files));
		}
	}

	@Override
	public void onProvideMedia(GalleryItem[] items)
	{
		// Two or more items go back as the array; a single item goes through the single-item
		// overload, which wraps it again.
		if (items.length > 1)
			finishWithResult(items);
		else
			finishWithResult(items[0]);
	}

	@Override
	public void onCropRequested(Uri location)
	{
		final Bundle arguments = new Bundle();
		arguments.putString("mediaUri", location.toString());
		requestFragment(CropFragment.class, arguments);
	}

	@Override
	public void onRetryProvider()
	{
		// Goes back one step. If nothing remains in the container, this cancels the screen.
		onBackPressed();
	}

	@Override
	public void onDiscard()
	{
		cancelActivity();
	}

	/**
	 * Pairs each URI with the MIME type FileUtil reports, keeping the picker's order.
	 */
	public GalleryItem[] getGalleryItems(List<Uri> result)
	{
		final List<GalleryItem> urisInfo = new ArrayList<>();
		for (Uri uri : result)
			urisInfo.add(new GalleryItem(uri, FileUtil.getMimeType(uri)));

		return urisInfo.toArray(new GalleryItem[0]);
	}
}
