package cz.dorvezo.libsoftphone.callback;

/**
 * A callback the SDK hands the app: {@link #invoke()} runs it, {@link #close()} lets it go; a
 * closed callback does nothing.
 */
public class NativeCallback implements AutoCloseable {
	private Runnable mAction;

	public NativeCallback(Runnable action) {
		mAction = action;
	}

	/**
	 * Synchronized with close, so once close returns no run starts, and a run already under way
	 * finishes first.
	 */
	public synchronized void invoke() {
		if (mAction != null)
			mAction.run();
	}

	@Override
	public synchronized void close() {
		mAction = null;
	}
}
