package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.commons.Disposable;

/**
 * A job the SDK runs for the app; {@link #close()} calls it off.
 */
public class NativeHandle implements AutoCloseable {
	private final Disposable mJob;

	public NativeHandle(Disposable job) {
		mJob = job;
	}

	@Override
	public void close() {
		// Each close disposes the job again; repeats are left to the job.
		mJob.dispose();
	}
}
