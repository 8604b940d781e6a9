package cz.dorvezo.libsoftphone.media;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Runs media jobs one by one off the main thread; a job posts its result to the main thread
 * through the handler it gets.
 */
public class MediaProcessExecutor {
	/**
	 * A single thread, so jobs run in order and never overlap.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public void execute(Consumer<Handler> job) {
		mExecutor.execute(() -> job.accept(mMainHandler));
	}

	public void dispose() {
		// Interrupts the running job and drops queued ones. Later execute calls are rejected.
		mExecutor.shutdownNow();
	}
}
