package cz.dorvezo.commons;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Something that holds a resource, a registration or a pending job until disposed.
 */
public interface Disposable {

	/**
	 * Releases what this holds.
	 */
	void dispose();

	/**
	 * @return a disposable that runs {@code runnable} when disposed for the first time
	 */
	static Disposable fromRunnable(Runnable runnable) {
		// The flag makes every later dispose a no-op, including when two threads dispose at the
		// same moment.
		final AtomicBoolean disposed = new AtomicBoolean();
		return () -> {
			if (disposed.compareAndSet(false, true))
				runnable.run();
		};
	}

	/**
	 * @return a disposable that does nothing
	 */
	static Disposable disposed() {
		// A new no-op. Disposing it any number of times does nothing.
		return () -> { };
	}
}
