/*
 * Keeps a list of subscriptions, each pairing a subscriber with its event class and an optional
 * handler. On emit, an event goes to every entry whose class matches, either inline or posted to
 * that entry's handler.
 */
package cz.dorvezo.commons.eventbus;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscribers of one namespace: each gets the emitted events of its class (subclasses
 * included), on its handler if it has one, else right away.
 */
final class SubscriberHolder {
	private final List<Entry<?>> mEntries = new ArrayList<>();

	synchronized <T extends Event> void subscribe(Class<T> eventClass, Handler handler, Subscriber<T> subscriber) {
		mEntries.add(new Entry<>(eventClass, handler, subscriber));
	}

	synchronized void unsubscribe(Subscriber<? extends Event> subscriber) {
		// Removes every entry of that subscriber, matched by identity, whatever event classes it
		// was subscribed for.
		mEntries.removeIf(entry -> entry.mSubscriber == subscriber);
	}

	synchronized boolean isEmpty() {
		return mEntries.isEmpty();
	}

	void emit(Event event, Subscriber.EventOrigin origin) {
		final List<Entry<?>> entries;
		synchronized (this) {
			// Emitting walks a copy, so subscribers may subscribe or unsubscribe during delivery.
			// An entry removed after the copy is taken still gets this event.
			entries = new ArrayList<>(mEntries);
		}
		for (Entry<?> entry : entries) {
			if (!entry.mEventClass.isInstance(event))
				continue;
			if (entry.mHandler == null)
				entry.deliver(event, origin);
			else
				entry.mHandler.post(() -> entry.deliver(event, origin));
		}
	}

	private static final class Entry<T extends Event> {
		final Class<T> mEventClass;
		final Handler mHandler;
		final Subscriber<T> mSubscriber;

		Entry(Class<T> eventClass, Handler handler, Subscriber<T> subscriber) {
			mEventClass = eventClass;
			mHandler = handler;
			mSubscriber = subscriber;
		}

		void deliver(Event event, Subscriber.EventOrigin origin) {
			try {
				mSubscriber.onEvent(mEventClass.cast(event));
			} catch (RuntimeException | Error e) {
				e.addSuppressed(origin);
				throw e;
			}
		}
	}
}
