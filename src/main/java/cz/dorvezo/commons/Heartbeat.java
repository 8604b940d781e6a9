package cz.dorvezo.commons;

import android.os.Handler;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Calls a tick on a handler, first after a delay and then periodically, for as long as the tick
 * returns true.
 */
public final class Heartbeat<T> {
	private final Handler mHandler;
	private final Predicate<T> mTick;
	private final long mFirstDelayMs;
	private final long mPeriodMs;
	private Runnable mPending;

	/**
	 * @param tick called with the start parameter; returns whether to keep beating
	 * @param firstDelay time from {@link #start} to the first tick
	 * @param period time between ticks
	 */
	public Heartbeat(Handler handler, Predicate<T> tick, Duration firstDelay, Duration period) {
		mHandler = handler;
		mTick = tick;
		// Durations are cut down to whole milliseconds, e.g. 1500 µs becomes 1 ms.
		mFirstDelayMs = firstDelay.toMillis();
		mPeriodMs = period.toMillis();
	}

	/**
	 * Starts beating with {@code param}; a beat already running starts over.
	 */
	public synchronized void start(T param) {
		// Only the pending post is removed. A tick that is already running still finishes, and the
		// check in run stops it.
		if (mPending != null)
			mHandler.removeCallbacks(mPending);
		mPending = new Runnable() {
			@Override
			public void run() {
				// The tick runs outside the lock, so it may call start itself.
				final boolean goOn = mTick.test(param);
				synchronized (Heartbeat.this) {
					// A start during the tick replaced mPending, so this old runnable stops
					// without posting again.
					if (mPending != this)
						return;
					if (goOn)
						mHandler.postDelayed(this, mPeriodMs);
					else
						mPending = null;
				}
			}
		};
		mHandler.postDelayed(mPending, mFirstDelayMs);
	}
}
