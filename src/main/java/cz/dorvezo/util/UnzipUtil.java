/*
 * Extracts a zip archive entry by entry under a directory and refuses any entry whose path would
 * land outside it. It reports the outcome as a boolean and logs the failure.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives.
 */
public final class UnzipUtil {
	private static final Log LOG = new Log(UnzipUtil.class);

	private UnzipUtil() { }

	/**
	 * Extracts every entry of the archive under {@code directory}, creating folders as needed.
	 *
	 * @return whether the whole archive was extracted
	 */
	public static boolean unzip(File zip, File directory) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			final byte[] buffer = new byte[8192];
			// Canonical paths resolve '..' and links, so the check below compares real locations.
			final String root = directory.getCanonicalPath();
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				final File target = new File(directory, entry.getName());
				final String path = target.getCanonicalPath();
				// An entry named '../x' resolves beside the directory and stops the whole
				// extraction. The separator suffix keeps a sibling such as 'dir2' from passing as
				// being under 'dir'.
				if (!path.equals(root) && !path.startsWith(root + File.separator))
					throw new IOException("Entry outside target directory: " + entry.getName());
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs())
						throw new IOException("Cannot create " + target);
					continue;
				}
				final File parent = target.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Cannot create " + parent);
				// An existing file is overwritten, and files written before a failure stay on
				// disk.
				try (OutputStream out = new FileOutputStream(target)) {
					copy(in, out, buffer);
				}
			}
			return true;
		} catch (IOException e) {
			LOG.error("Failed to unzip %s: %s", zip, e);
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int read;
		// ZipInputStream returns -1 at the end of the current entry, so each call copies only that
		// entry.
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
}
