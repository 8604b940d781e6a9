// Stands in for the native SIP engine (libsoftphone): the native half of ThemeDownloader, which
// downloads the provider's theme zip into the app's data folder, reporting progress and completion
// on the main thread.
package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.ThemeDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class EngineTheme {
	/** where the downloaded theme goes, in the app's data folder */
	public static final String THEME_FILE_NAME = "theme.zip";

	private static final Set<ThemeDownloader> sCancelled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private EngineTheme() {
	}

	public static void cancel(ThemeDownloader downloader) {
		sCancelled.add(downloader);
	}

	public static void download(ThemeDownloader downloader, String url, int themeId, IntConsumer progress, Consumer<Boolean> completion) {
		sCancelled.remove(downloader);
		final File target = new File(AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE), THEME_FILE_NAME);
		new Thread(() -> {
			boolean completed = false;
			try {
				final URLConnection connection = new URL(url).openConnection();
				final long length = connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
					final byte[] buffer = new byte[8192];
					long done = 0;
					for (int count; !sCancelled.contains(downloader) && (count = in.read(buffer)) > 0; done += count) {
						out.write(buffer, 0, count);
						if (length > 0) {
							final int percent = (int) ((done + count) * 100 / length);
							AndroidUtil.handler.post(() -> progress.accept(percent));
						}
					}
				}
				completed = !sCancelled.contains(downloader);
			} catch (IOException e) {
				Engine.log("Theme " + themeId + " download failed: " + e);
			}
			final boolean result = completed;
			AndroidUtil.handler.post(() -> completion.accept(result));
		}, "ThemeDownloader").start();
	}
}
