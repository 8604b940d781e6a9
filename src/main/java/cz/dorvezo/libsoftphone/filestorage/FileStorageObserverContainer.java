/*
 * Keeps one Android FileObserver per watched path. observe replaces any observer already on that
 * path, wraps the caller's callback so only the listed FileEvent kinds reach it, and starts
 * watching; cancelObserve stops it and forgets it. Both methods lock the container, so a replace
 * cannot interleave with a cancel.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps file observers alive while their files are watched, one observer a path.
 */
public class FileStorageObserverContainer {

	/**
	 * Watches one file for the events of a {@link FileObserver} mask.
	 */
	public abstract static class FileAccessObserver {
		final String path;
		final int mask;

		public FileAccessObserver(String path, int mask) {
			this.path = path;
			this.mask = mask;
		}

		public abstract void onFileAccessStateChanged(FileEvent event);
	}

	private final Map<String, FileObserver> mObservers = new HashMap<>();

	public synchronized void observe(FileAccessObserver observer) {
		// Stopping the old observer first keeps two system watchers from firing for one path.
		cancelObserve(observer.path);
		final FileObserver fileObserver = new FileObserver(new File(observer.path), observer.mask) {
			@Override
			public void onEvent(int event, String path) {
				// Codes outside the known kinds map to null and are dropped.
				final FileEvent fileEvent = FileEvent.fromFileObserverEvent(event);
				if (fileEvent != null)
					observer.onFileAccessStateChanged(fileEvent);
			}
		};
		mObservers.put(observer.path, fileObserver);
		fileObserver.startWatching();
	}

	public synchronized void cancelObserve(String path) {
		final FileObserver fileObserver = mObservers.remove(path);
		if (fileObserver != null)
			fileObserver.stopWatching();
	}
}
