/*
 * Activity result contracts for the Storage Access Framework pickers. GetFiles takes a
 * ContentFilter built through its Builder, turns it into an ACTION_OPEN_DOCUMENT intent and
 * returns the picked URIs, keeping read access to them on API 30 and later. GetDocumentTree opens
 * a folder picker, optionally starting at a given path, and returns the chosen folder's direct
 * children. Both return an empty list rather than null when the user cancels.
 */
package cz.dorvezo.softphone.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Activity result contracts for selecting media and documents through the Storage Access Framework.
 * GetFiles wraps the received Intent into list of Uris.
 * GetDocumentTree wraps the received Intent into list of files found in the folder chosen by user.
 */
public interface SAFContracts
{
	/**
	 * Document id prefix and authority of the external storage document provider, used by
	 * GetDocumentTree to turn a file path into a starting URI.
	 */
	String SHARED_DOCUMENT_BASE_ID = "primary:";
	String SHARED_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";

	/**
	 * Input conditions for GetFiles.
	 * Specifies which media types can be selected, whether more than one item can be selected
	 * and whether virtual files are supported. Without virtual file support only openable files are offered.
	 */
	class ContentFilter
	{
		private final Set<String> mMimeTypes;
		private final boolean mSingleSelect;
		private final boolean mSupportVirtualFiles;

		private ContentFilter(Builder builder)
		{
			mMimeTypes = builder.mMimeTypes;
			mSingleSelect = builder.mSingleSelect;
			mSupportVirtualFiles = builder.mSupportVirtualFiles;
		}

		public static class Builder
		{
			/**
			 * Defaults: no MIME filter, multi-select allowed and virtual files offered.
			 */
			private Set<String> mMimeTypes = Collections.emptySet();
			private boolean mSingleSelect = false;
			private boolean mSupportVirtualFiles = true;

			public Builder setMediaTypes(Set<MediaType> mediaTypes)
			{
				this.mMimeTypes = mediaTypes.stream().map(type -> {
					switch (type)
					{
						case IMAGE:
							return "image/*";
						case VIDEO:
							return "video/*";
						case AUDIO:
							return "audio/*";
						case TEXT:
							return "text/*";
						default:
							return "application/*";
					}
				}).collect(Collectors.toSet());
				return this;
			}

			public Builder setSingleSelect(boolean singleSelect)
			{
				mSingleSelect = singleSelect;
				return this;
			}

			public Builder setSupportVirtualFiles(boolean supportVirtualFiles)
			{
				this.mSupportVirtualFiles = supportVirtualFiles;
				return this;
			}

			public ContentFilter build()
			{
				return new ContentFilter(this);
			}
		}
	}

	class GetFiles extends ActivityResultContract<ContentFilter, List<Uri>>
	{

		@NonNull
		@Override
		public Intent createIntent(@NonNull Context context, @Nullable ContentFilter contentFilter)
		{
			// A null filter behaves like the builder defaults: every type, multiple selection,
			// virtual files allowed.
			if (contentFilter == null)
				contentFilter = new ContentFilter.Builder().build();

			final Intent intent = new Intent();
			intent.setType("*/*");
			if (!contentFilter.mMimeTypes.isEmpty())
				intent.putExtra(Intent.EXTRA_MIME_TYPES, contentFilter.mMimeTypes.toArray(new String[0]));
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !contentFilter.mSingleSelect);
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

			// CATEGORY_OPENABLE limits the picker to files that can be opened as streams, which
			// excludes virtual files.
			if (!contentFilter.mSupportVirtualFiles)
				intent.addCategory(Intent.CATEGORY_OPENABLE);

			return intent;
		}

		@Override
		public List<Uri> parseResult(int resultCode, @Nullable Intent intent)
		{
			List<Uri> uris;
			if (resultCode != Activity.RESULT_OK || intent == null)
				return Collections.emptyList();

			// ClipData, which carries multiple selections, wins when present; otherwise the single
			// getData URI is used, or an empty list if there is none.
			if (intent.getClipData() == null)
			{
				if (intent.getData() != null)
					uris = Collections.singletonList(intent.getData());
				else
					uris = Collections.emptyList();
			}
			else
			{
				if (intent.getClipData() != null)
				{
					ClipData clip = intent.getClipData();
					uris = IntStream.range(0, clip.getItemCount()).mapToObj(index -> clip.getItemAt(index).getUri()).collect(Collectors
							.toList());
				}
				else
					uris = Collections.emptyList();
			}

			// Persisting the read grant keeps the URIs readable after this picker result is
			// handled; it is skipped below API 30 and for empty results.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !uris.isEmpty())
				FileStorageManager.getInstance().takePersistableUriPermission(uris,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);

			return uris;
		}
	}

	/**
	 * @noinspection deprecation
	 */
	class GetDocumentTree extends ActivityResultContract<String, List<DocumentFile>>
	{

		@NonNull
		@Override
		public Intent createIntent(@NonNull Context context, @Nullable String initialPath)
		{
			final Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				Optional.ofNullable(initialPath).map(absolutePath -> DocumentsContract.buildDocumentUri(SHARED_DOCUMENTS_AUTHORITY,
						SHARED_DOCUMENT_BASE_ID + absolutePath.replace(Environment.getExternalStorageDirectory().getPath(), "")))
						.ifPresent(location -> intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, location));

			intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
			return intent;
		}

		@Override
		public List<DocumentFile> parseResult(int resultCode, @Nullable Intent intent)
		{
			if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null)
				return Collections.emptyList();
			// A null DocumentFile yields an empty list; only the chosen folder's direct children
			// are listed, not files in its subfolders.
			return Optional.ofNullable(DocumentFile.fromTreeUri(AndroidUtil.getContext(), intent.getData()))
					.map(file -> Arrays.asList(file.listFiles()))
					.orElse(Collections.emptyList());
		}
	}
}
