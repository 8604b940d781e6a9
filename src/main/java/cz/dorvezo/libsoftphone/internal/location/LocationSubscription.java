/*
 * Bridges a LiveData of location updates to one native subscriber. activate adds an observer that
 * never stops on its own, close removes it, and null values never reach the subscriber.
 */
package cz.dorvezo.libsoftphone.internal.location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * Hands the location updates to one subscriber while active.
 */
class LocationSubscription {
	private final LiveData<LocationUpdate> mUpdates;
	private final Observer<LocationUpdate> mObserver;

	LocationSubscription(LiveData<LocationUpdate> updates, LocationSubscriber subscriber) {
		mUpdates = updates;
		mObserver = update -> {
			if (update != null)
				subscriber.onLocationUpdate(update);
		};
	}

	void activate() {
		mUpdates.observeForever(mObserver);
	}

	void close() {
		mUpdates.removeObserver(mObserver);
	}
}
