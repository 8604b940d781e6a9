package cz.dorvezo.softphone.quickdial;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The quick dial's storage and the portraits of its items, kept where the engine keeps downloaded
 * portraits ({@link SoftphoneGuiContext#pathFromId}).
 */
public final class QuickDialUtil {

	private static final Log LOG = new Log(QuickDialUtil.class);

	private static QuickDialStorage sStorage;

	private QuickDialUtil() {
	}

	/**
	 * @return the quick dial's storage; the first use takes over the items of the legacy storage
	 */
	@NonNull
	public static synchronized QuickDialStorage getStorage() {
		// The storage is set before the migration runs, so a getStorage() call made during it
		// returns this storage instead of starting a second migration.
		if (sStorage == null) {
			sStorage = new QuickDialStorage();
			QuickDialMigration.migrate(AndroidUtil.getContext());
		}
		return sStorage;
	}

	/**
	 * @return the size of an item's icon in the grid, in pixels
	 */
	public static int getIconSize() {
		return AndroidUtil.getDimension(R.dimen.dimen_qd_icon);
	}

	/**
	 * Stores a portrait as a new JPEG file.
	 *
	 * @return the file's uri, or null when it can't be stored
	 */
	@Nullable
	public static Uri saveImage(@NonNull Bitmap bitmap) {
		final File file = newImageFile("jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			// JPEG quality 90 on the 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LOG.error("Cannot store the portrait: %s", e);
			return null;
		}
		return FileStorageManager.getInstance().getUri(file);
	}

	/**
	 * Stores a copy of the image as a new file of the same kind.
	 *
	 * @return the copy's uri, or null when the image can't be read or stored
	 */
	@Nullable
	public static Uri saveImage(@NonNull Uri imageUri) {
		// The extension comes back with its dot, e.g. ".png" becomes "png"; an image with no
		// extension is stored as "jpg".
		final String extension = FileUtil.getFileExtension(imageUri).replace(".", "");
		final File file = newImageFile(TextUtils.isEmpty(extension) ? "jpg" : extension);
		try (InputStream in = AndroidUtil.getContext().getContentResolver().openInputStream(imageUri);
			 OutputStream out = new FileOutputStream(file)) {
			// A provider that gives no stream yields null.
			if (in == null)
				return null;
			final byte[] buffer = new byte[8192];
			int read;
			// The loop ends when read() returns -1 at the end of the stream.
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			LOG.error("Cannot store the portrait %s: %s", imageUri, e);
			// The partial copy is removed so no half-written portrait remains.
			file.delete();
			return null;
		}
		return FileStorageManager.getInstance().getUri(file);
	}

	/**
	 * Deletes the item's portrait.
	 */
	public static void clearImage(@NonNull QuickDialItem item) {
		// An item without a file id has no portrait, so there is nothing to delete.
		if (TextUtils.isEmpty(item.getFileId()))
			return;
		final File file = SoftphoneGuiContext.instance().pathFromId(item.getFileId(), item.getFileExt());
		// A missing file is not an error; only a failed delete is logged.
		if (file.isFile() && !file.delete())
			LOG.warning("Cannot delete the portrait %s", file);
	}

	private static File newImageFile(String extension) {
		// A random UUID gives every portrait a new name, so storing one never overwrites another.
		return SoftphoneGuiContext.instance().pathFromId("qd_" + UUID.randomUUID(), extension);
	}
}
