/*
 * Runs fused-provider location tracking as a privileged context that needs the Location privilege.
 * Its lifecycle hooks drive the work: onCreate gets the client and an optional
 * LocationStateManager, onStart creates a handler thread and requests updates on its looper, and
 * onStop removes them. Results arrive on that thread and are handed to the listener on
 * AndroidUtil.handler. A 15 s timeout reports Unknown while no result arrives, and re-arms itself
 * each time it fires. Interval and use-case changes made after start are applied to the running
 * request.
 */
package cz.dorvezo.libsoftphone.internal.location;

import android.location.Location;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.process.Privilege;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedContext;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.EnumSet;
import java.util.Set;

/**
 * The wrapper around {@link FusedLocationProviderClient} providing location updates
 * to a {@link LocationServiceListener}.
 */
public class LocationService extends PrivilegedContext {

    private static final Log LOG = new Log(LocationService.class);

    /**
     * Used as the request interval until the client sets one.
     */
    public static final int DEFAULT_UPDATE_INTERVAL_MS = 1000;
    /**
     * Floor applied by LocationManager when it derives the client interval.
     */
    public static final int MIN_UPDATE_INTERVAL_MS = 250;
    public static final int LOCATION_TIMEOUT_MS = 15_000;

    private FusedLocationProviderClient mClient;
    private HandlerThread mServiceThread;
    private int mClientUpdateIntervalMs = DEFAULT_UPDATE_INTERVAL_MS;
    private LocationServiceListener mServiceListener;
    private Set<LocationUseCase> mUseCases;
    private LocationStateManager mLocationStateManager;

    /**
     * Reports Unknown and re-arms itself, so without results the listener gets Unknown every 15 s.
     */
    private final Runnable mLocationTimeoutCb = () -> {
        LOG.warning("Location update timeout ran out.");
        if (mServiceListener != null) {
            mServiceListener.onLocationUpdate(new LocationUpdate.Unknown());
        }
        postLocationTimeoutCallback();
    };

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            if (mServiceListener != null) {
                // A result cancels the pending timeout.
                AndroidUtil.handler.removeCallbacks(mLocationTimeoutCb);
                Location result = locationResult.getLastLocation();
                // The callback runs on mServiceThread's looper. Building and delivering the update
                // is posted to AndroidUtil.handler so listeners run on that handler's thread.
                AndroidUtil.handler.post(() -> {
                    LocationUpdate update = result != null
                            ? new LocationData(result.getLatitude(), result.getLongitude(),
                                    result.getAccuracy())
                            : new LocationUpdate.Unknown();
                    mServiceListener.onLocationUpdate(update);
                });
            }
        }
    };

    public LocationService() {
        super(EnumSet.of(Privilege.Location));
    }

    /**
     * Sets the client's maximum update interval for notification of
     * new locations. This is the interval client requires notification.
     */
    public void setClientUpdateIntervalMs(int interval) {
        if (mClientUpdateIntervalMs == interval) {
            return;
        }
        mClientUpdateIntervalMs = interval;
        // Before tracking starts, updateLocationRequest does nothing, and the stored value is used
        // by startLocationTracking instead.
        updateLocationRequest(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,
                                                          mClientUpdateIntervalMs).build());
    }

    public void setUseCases(Set<LocationUseCase> useCases) {
        // The check is by reference, so a new but equal set is still forwarded to the state
        // manager.
        if (useCases == null || useCases == mUseCases) return;
        mUseCases = useCases;
        if (mLocationStateManager != null) {
            mLocationStateManager.onStateChanged(useCases);
        }
    }

    public void setServiceListener(LocationServiceListener listener) {
        this.mServiceListener = listener;
    }

    @Override
    public void onCreate() {
        mClient = LocationServices.getFusedLocationProviderClient(this);
        // May be null; every use of it is guarded.
        mLocationStateManager = SDKServices.get(LocationStateManager.class);

    }

    @Override
    public void onStart() {
        if (mLocationStateManager != null) {
            // mUseCases is still null here if setUseCases has not been called yet.
            mLocationStateManager.onStateChanged(mUseCases);
        }
        startLocationTracking();
    }

    @Override
    public void onStop() {
        if (mLocationStateManager != null) {
            mLocationStateManager.onLocationStateFinished();
        }
        stopLocationTracking();
    }


    @Override
    public void onDestroy() {
        mClient = null;
    }

    /**
     * This starts the location tracking system. Important implementation detail is that
     * each call to FusedLocationProviderClient.requestLocationUpdates() REPLACES previous
     * request. This means that it is unnecessary to call
     * FusedLocationProviderClient.removeLocationUpdates() if additional setting is required.
     */
    private void startLocationTracking() {
        // The thread must be running before updateLocationRequest, which skips the request unless
        // the thread is alive.
        mServiceThread = new HandlerThread(LOG.tag);
        mServiceThread.start();

        updateLocationRequest(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,
                                                          mClientUpdateIntervalMs).build());

        if (mClient != null) {
            mClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null);
        }

        // Arms the first timeout, so Unknown is reported if no fix arrives within 15 s.
        postLocationTimeoutCallback();

    }

    public void stopLocationTracking() {
        mClient.removeLocationUpdates(mLocationCallback);
        AndroidUtil.handler.removeCallbacks(mLocationTimeoutCb);
        // quitSafely lets already queued messages finish before the looper ends.
        mServiceThread.quitSafely();
        mServiceThread = null;
    }

    private void updateLocationRequest(LocationRequest request) {
        // Requests are only issued while the client exists and the service thread is running, i.e.
        // between onStart and onStop.
        if (mClient != null && mServiceThread != null && mServiceThread.isAlive()) {
            mClient.requestLocationUpdates(request,
                                           mLocationCallback,
                                           mServiceThread.getLooper());
        }
    }

    /**
     * Keeps at most one timeout pending, and restarts the 15 s countdown from now.
     */
    private void postLocationTimeoutCallback() {
        // Remove any previous delayed call just to be sure.
        AndroidUtil.handler.removeCallbacks(mLocationTimeoutCb);

        // Post new delayed callback
        AndroidUtil.handler.postDelayed(mLocationTimeoutCb, LOCATION_TIMEOUT_MS);

    }

    /**
     * LocationService calls this on AndroidUtil.handler's thread for both fixes and Unknown
     * results.
     */
    @FunctionalInterface
    public interface LocationServiceListener {
        void onLocationUpdate(LocationUpdate update);
    }

}
