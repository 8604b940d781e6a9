package cz.dorvezo.commons.tasks;

import android.os.Handler;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.util.ThreadUtil;

import java.util.Objects;

/**
 * Posts a runnable to a {@link Handler} and wraps it in a {@link Disposable} that removes
 * the runnable from the handler's queue when disposed.
 */
@SuppressWarnings("ClassCanBeRecord")
public final class CancelableTask {
	/**
	 * Not instantiable; all access is through the static factories.
	 */
	private CancelableTask() {
	}

	/**
	 * @param runnable The runnable that needs to be executed
	 * @throws IllegalStateException if the calling thread has no valid handler to which will the
	 *                               runnable be posted, or
	 *                               the runnable could not be delivered to the handler's queue
	 * @see CancelableTask#fromRunnable(Runnable, long)
	 */
	public static Disposable fromRunnable(Runnable runnable) throws IllegalStateException {
		// A zero delay still posts to the back of the queue; it never runs inline.
		return fromRunnable(runnable, 0);
	}

	/**
	 * @param runnable The runnable that needs to be executed
	 * @throws IllegalStateException if the calling thread has no valid handler to which will the
	 *                               runnable be posted, or
	 *                               the runnable could not be delivered to the handler's queue
	 * @see CancelableTask#fromRunnable(Runnable, long)
	 */
	public static Disposable fromRunnable(Runnable runnable, long whenMillis) throws
	                                                                          IllegalStateException {

		// Throws IllegalStateException when the calling thread has no Looper.
		return fromRunnable(runnable, ThreadUtil.getCurrentHandler(), whenMillis);
	}

	/**
	 * @param runnable The runnable that needs to be executed
	 * @throws IllegalStateException if the runnable could not be delivered to the handler's queue
	 * @see CancelableTask#fromRunnable(Runnable, long)
	 */
	public static Disposable fromRunnable(Runnable runnable, Handler handler)
			throws IllegalStateException {
		return fromRunnable(runnable, handler, 0);
	}

	/**
	 * Posts the runnable to the handler with the given delay and returns a {@link Disposable}
	 * that cancels it.
	 * @param runnable The runnable that needs to be executed
	 * @throws IllegalStateException if the runnable could not be delivered to the handler's queue
	 */
	public static Disposable fromRunnable(Runnable runnable, Handler handler, long whenMillis)
			throws IllegalStateException {
		Objects.requireNonNull(runnable, "runnable is null");
		Objects.requireNonNull(handler, "handler is null");

		// postDelayed returns false when the handler's looper is exiting, and the runnable will
		// then never run.
		if(!handler.postDelayed(runnable, whenMillis)) {
			throw new IllegalStateException("Cannot post to handler");
		}

		// removeCallbacks drops every pending post of this same runnable instance on this handler.
		// After the runnable has run, disposing has no effect.
		return Disposable.fromRunnable(() -> handler.removeCallbacks(runnable));

	}
}
