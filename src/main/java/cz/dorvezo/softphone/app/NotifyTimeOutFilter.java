package cz.dorvezo.softphone.app;

import android.os.SystemClock;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Keeps a burst of incoming events from notifying the user of each: an event is notified after a
 * delay, and only the last event that came meanwhile. The delay grows to the next of the delays
 * after each {@code notificationsPerDelay} notifications, and falls back to the first after a quiet
 * time as long as the longest delay.
 */
public abstract class NotifyTimeOutFilter {

	private final int[] mDelays;
	private final int mNotificationsPerDelay;
	private int mDelayIndex;
	private int mNotificationsAtDelay;
	/**
	 * Half of Long.MIN_VALUE, so that now minus it cannot overflow and the first event counts as
	 * coming after a quiet time.
	 */
	private long mLastNotification = Long.MIN_VALUE / 2;
	private Event mPending;
	private final Runnable mNotify = this::notifyPending;

	public NotifyTimeOutFilter(int[] delays, int notificationsPerDelay) {
		mDelays = delays;
		mNotificationsPerDelay = notificationsPerDelay;
	}

	public void onIncomingNotification(Event event) {
		// While a notification is scheduled, a new event only replaces the pending one, and the
		// delay is not restarted.
		final boolean scheduled = mPending != null;
		mPending = event;
		if (scheduled)
			return;
		// The last entry is taken as the longest delay. The array must not be empty.
		if (SystemClock.elapsedRealtime() - mLastNotification > mDelays[mDelays.length - 1]) {
			mDelayIndex = 0;
			mNotificationsAtDelay = 0;
		}
		AndroidUtil.handler.postDelayed(mNotify, mDelays[mDelayIndex]);
	}

	private void notifyPending() {
		final Event event = mPending;
		// Cleared before notifying, so an event that comes during doNotification schedules a new
		// delay.
		mPending = null;
		mLastNotification = SystemClock.elapsedRealtime();
		// For example, with delays {1000, 5000} and 3 per delay, notifications 1 to 3 wait 1 s and
		// later ones 5 s. This lasts until more than 5 s pass with no notification.
		if (++mNotificationsAtDelay >= mNotificationsPerDelay && mDelayIndex < mDelays.length - 1) {
			mDelayIndex++;
			mNotificationsAtDelay = 0;
		}
		doNotification(event);
	}

	public abstract void doNotification(Event event);
}
