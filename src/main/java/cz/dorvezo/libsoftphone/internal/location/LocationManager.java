/*
 * Gives native code one place to start and stop location tracking, subscribe listeners and read
 * the latest location and status. start() checks permission and device settings, then posts a task
 * that has PrivilegedManager start a LocationService and registers this object as its listener.
 * Each update from the service sets mStatus and is published through mUpdates, which every
 * LocationSubscription reads. Subscribing or unsubscribing recomputes the service's update
 * interval and use cases from all current subscribers.
 */
package cz.dorvezo.libsoftphone.internal.location;

import android.Manifest;

import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A simple facade for obtaining location data from Native.
 */
public class LocationManager implements LocationService.LocationServiceListener {

    private static final Log LOG = new Log(LocationManager.class);

    private LocationService mLocationService;
    /**
     * Moves Stopped -> Starting in start(), then to Started on the first LocationData, or to Error
     * on an Unknown update or a failed service start; stop() always resets it to Stopped.
     */
    private LocationStatus mStatus = LocationStatus.Stopped;
    /**
     * Holds the latest update, which is LocationData, LocationUpdate.Unknown, or null;
     * getLastLocation() and all subscriptions read from it.
     */
    private final MutableLiveData<LocationUpdate> mUpdates = new MutableLiveData<>();

    /**
     * Keyed by subscriber, so each subscriber has at most one subscription.
     */
    private final Map<LocationSubscriber, LocationSubscription> mSubscriptions = new HashMap<>();


    @JNI
    public LocationManager() {

    }

    @JNI
    public void start() {
        // Repeated calls while starting or running do nothing. An Error or Stopped state allows a
        // new attempt.
        if (mStatus == LocationStatus.Starting || mStatus == LocationStatus.Started) {
            return;
        }
        if (!AndroidUtil.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LOG.error(
                    "Could not start LocationManager, because the appropriate permissions were not " +
                    "set!");
            mStatus = LocationStatus.Stopped;
            return;
        }

        if (!AndroidUtil.isLocationEnabled()) {
            LOG.error("Could not start LocationManager, because the location is disabled in device settings.");
            mStatus = LocationStatus.Stopped;
            return;
        }
        if (mLocationService == null) {
            mStatus = LocationStatus.Starting;
            // Publishes the last known fix or null, which clears an earlier Unknown until the
            // service reports.
            mUpdates.setValue(this.getLastLocation());
            AndroidUtil.handler.post(() -> {
                // Re-checked inside the posted task because stop() or another start may run before
                // it executes. A stop() in between leaves the status Stopped, so the service is
                // never started.
                if (mStatus != LocationStatus.Starting || mLocationService != null) {
                    return;
                }
                final PrivilegedManager.TaskResult<LocationService> result = PrivilegedManager.getInstance().
                                                                                             start(LocationService::new);
                if (result.isSuccess()) {
                    mLocationService = result.get();
                    // The interval and use cases are pushed before the listener is set, so the
                    // service is configured from any subscribers that already exist.
                    refreshClientUpdateInterval();
                    mLocationService.setServiceListener(LocationManager.this);
                } else {
                    LOG.error("Could not start LocationService due to : " +
                              Objects.requireNonNull(result.getError()).getMessage());
                    mStatus = LocationStatus.Error;
                    // Subscribers still see the last good fix if there is one; otherwise they get
                    // an explicit Unknown.
                    mUpdates.setValue(getLastLocation() != null ? getLastLocation() : new LocationUpdate.Unknown());
                }
            });
        }
    }

    @JNI
    public void stop() {
        if (mLocationService != null) {
            final PrivilegedManager.TaskResult<LocationService> result = PrivilegedManager.getInstance().stop(
                    mLocationService);
            if (!result.isSuccess()) {
                LOG.error("Could not stop LocationService due to : " +
                          Objects.requireNonNull(result.getError()).getMessage());
            }
            // Cleared even if the stop failed, so a later start() creates a fresh service.
            mLocationService = null;
        }
        mStatus = LocationStatus.Stopped;
    }

    @Override
    public void onLocationUpdate(LocationUpdate update) {
        // Any other update type is published without changing the status.
        if (update instanceof LocationData) {
            mStatus = LocationStatus.Started;
        } else if (update instanceof LocationUpdate.Unknown) {
            mStatus = LocationStatus.Error;
        }
        mUpdates.setValue(update);
    }


    /**
     * Refreshes the status of {@link #mLocationService} client update interval.
     */
    private void refreshClientUpdateInterval() {
        if (mLocationService != null) {
            // With no subscribers the service keeps its last interval and use cases, including
            // after the final unsubscribe.
            if (mSubscriptions.isEmpty()) {
                return;
            }

            final int[] subscriberUpdatePeriods = mSubscriptions.keySet().stream()
                                                                .map(
                                                                        LocationSubscriber::getUpdateIntervalSeconds)
                                                                .mapToInt(Integer::intValue)
                                                                .toArray();
            final Set<LocationUseCase> useCases = mSubscriptions.keySet().stream()
                                                                .map(LocationSubscriber::getUseCase)
                                                                .collect(Collectors.toSet());

            // The interval fits every subscriber, e.g. 10 s and 15 s give gcd 5, so 5000 ms, and
            // each subscriber gets a fresh value on every multiple of 5 s. A 0 s result falls back
            // to 1000 ms.
            final int greatestCommonDivisorMs = Util.gcd(subscriberUpdatePeriods) * 1000;
            // Results below 250 ms are raised to 250 ms, e.g. a 0.1 s gcd is never reached because
            // periods are whole seconds, but any value under the minimum is clamped.
            int updateInterval = greatestCommonDivisorMs > 0
                    ? Math.max(greatestCommonDivisorMs, LocationService.MIN_UPDATE_INTERVAL_MS)
                    : LocationService.DEFAULT_UPDATE_INTERVAL_MS;

            mLocationService.setClientUpdateIntervalMs(updateInterval);
            mLocationService.setUseCases(useCases);

        }
    }


    @JNI
    public void subscribeForLocationUpdates(LocationSubscriber subscriber) {
        if (mSubscriptions.containsKey(subscriber)) {
            return;
        }
        // The subscription is activated before it is stored, so it starts reading mUpdates at
        // once.
        final LocationSubscription subscription = new LocationSubscription(mUpdates, subscriber);
        subscription.activate();
        mSubscriptions.put(subscriber, subscription);
        refreshClientUpdateInterval();
    }

    @JNI
    public void unSubscribeFromLocationUpdates(LocationSubscriber subscriber) {
        final LocationSubscription subscription = mSubscriptions.remove(subscriber);
        if (subscription != null) {
            subscription.close();
            refreshClientUpdateInterval();
        }
    }

    @JNI
    public LocationData getLastLocation() {
        LocationUpdate update = mUpdates.getValue();
        // Returns null when nothing has been published or the latest value is Unknown.
        if (update instanceof LocationData) {
            return (LocationData) update;
        } else {
            return null;
        }
    }

    @JNI
    public LocationStatus getStatus() {
        return mStatus;
    }
}
