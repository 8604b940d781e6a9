package cz.dorvezo.softphone.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;
import java.util.Locale;

/**
 * Helpers for media files.
 */
public final class MediaUtils {

	private MediaUtils() {
	}

	/**
	 * @return the MIME type of the file, from its extension, or null when unknown
	 */
	public static String getMimeType(File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		if (dot < 0)
			return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the MIME type of the content, as its provider says or from its extension, or null when unknown
	 */
	public static String getMimeType(Uri uri) {
		if ("content".equals(uri.getScheme()))
			return AndroidUtil.getContext().getContentResolver().getType(uri);
		final String path = uri.getPath();
		return path == null ? null : getMimeType(new File(path));
	}
}
