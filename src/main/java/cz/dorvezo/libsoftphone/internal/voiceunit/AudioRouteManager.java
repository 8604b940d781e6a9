/*
 * Gives native code access to audio routes by forwarding route queries and changes to a
 * version-specific route API built by AudioRouteManagerApiFactory, and passes that API's route
 * callbacks back to native code. onCreate and onStart create or replace the API, onResume
 * initializes it and registers its listeners, and onPause unregisters them and deinitializes it.
 * mApi must therefore exist before any @JNI route call. The registration flag keeps register and
 * unregister from running twice in a row.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.data.AudioRoute;

public class AudioRouteManager extends VoiceUnitManager
        implements AudioRouteManagerApiBase.ApiListener {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManager.class);

    @JNI
    public AudioRouteManager() {
        mAudioManager = AndroidUtil.getSystemService(AudioManager.class);
    }

    /**
     * True only after the current API reported a successful registration; onStart and onStop clear
     * it unconditionally.
     */
    private boolean mListenersRegistered = false;

    /**
     * Stays null until onCreate; the holder keeps the API type next to the instance so onStart can
     * tell when the factory's choice has changed.
     */
    private APIHolder mApi = null;
    private final AudioManager mAudioManager;

    @Override
    public void onCreate() {
        mApi = createApi(AudioRouteManagerApiFactory.getAppropriateApiVersion(true));
    }

    @Override
    public void onStart() {
        if (mListenersRegistered) {
            LOG.warning("Listeners already registered, force-removing flag");
        }
        // Cleared even when set, so the next onResume registers listeners on whatever API is
        // current after this method, including a newly created one.
        mListenersRegistered = false;

        final AudioRouteManagerApiFactory.ApiType apiType =
                AudioRouteManagerApiFactory.getAppropriateApiVersion(true);

        if (mApi == null) {
            LOG.info("Creating new AudioRouteManagerApiBase %s", apiType);
            mApi = createApi(apiType);
        } else if (mApi.getAPIType() != apiType) {
            LOG.info(
                    "Changing AudioRouteManagerApiBase from %s to %s", mApi.getAPIType(), apiType);
            mApi = createApi(apiType);
        }

        LOG.info("Using %s", mApi.getAPIType());
    }

    @Override
    public void onStop() {
        if (mListenersRegistered) {
            LOG.warning("Listeners still registered, force-removing flag");
        }
        mListenersRegistered = false;
    }

    @Override
    public void onResume() {
        mApi.getAPI().onInitialize();
        registerListeners();
    }

    @Override
    public void onPause() {
        unregisterListeners();
        // Listeners are removed before the API is deinitialized, the reverse of the order in
        // onResume.
        mApi.getAPI().onDeinitialize();
    }

    /**
     * This manager is handed to the API as its listener, so route events from any API built here
     * arrive in onRouteChanged and onAvailableRoutesChanged.
     */
    private APIHolder createApi(AudioRouteManagerApiFactory.ApiType apiType) {
        LOG.info("Creating AudioRouteManagerApiBase");
        final AudioRouteManagerApiBase api =
                AudioRouteManagerApiFactory.createApi(apiType, mAudioManager, this);
        // A null from the factory becomes an IllegalStateException, so mApi is never set to a
        // holder without an API.
        if (api == null) {
            throw new IllegalStateException("Could not create AudioRouteManagerApiBase");
        }
        return APIHolder.create(api, apiType);
    }

    @JNI
    protected AudioRoute getRoute() {
        return mApi.getAPI().getRoute();
    }

    @JNI
    protected void setRoute(@NonNull AudioRoute route, boolean reset) {
        LOG.info("setRoute %s", route);

        mApi.getAPI().setRoute(route, reset);
    }

    @JNI
    protected AudioRoute[] getAvailableRoutes() {
        return mApi.getAPI().getAvailableRoutes();
    }

    private void unregisterListeners() {
        if (!mListenersRegistered) {
            LOG.info("unregisterListeners: ignore, Listeners already unregistered");
            return;
        }

        if (mApi == null) {
            LOG.info("unregisterListeners: ignore, API is null");
            return;
        }

        final boolean unregistered = mApi.getAPI().unregisterListeners();
        // A failed unregister leaves the flag set, so a later call tries again.
        if (unregistered) {
            mListenersRegistered = false;
        }

        LOG.info("unregisterListeners: %b", unregistered);
    }

    private void registerListeners() {
        if (mListenersRegistered) {
            LOG.info("registerListeners: ignore, Listeners already registered");
            return;
        }

        if (mApi == null) {
            LOG.info("registerListeners: ignore, API is null");
            return;
        }

        final boolean registered = mApi.getAPI().registerListeners();
        // A failed registration leaves the flag clear, so the next onResume retries.
        if (registered) {
            mListenersRegistered = true;
        }

        LOG.info("registerListeners: %b", registered);
    }

    @JNI
    protected boolean hasOnlyBluetoothWatch() {
        final boolean hasOnlyBluetoothWatch =
                mApi.getAPI().getBluetoothWatchDetector().hasOnlyBluetoothWatch();
        LOG.info("Has only bluetooth watch %b", hasOnlyBluetoothWatch);
        return hasOnlyBluetoothWatch;
    }

    @JNI
    @Override
    public void onAvailableRoutesChanged() {
        NativeBridge.log("Available audio routes changed");
    }

    @JNI
    @Override
    public void onRouteChanged() {
        // Reads the route again from the API rather than taking it from the event, so native code
        // gets the route in effect when the callback runs.
        NativeBridge.audioRouteChanged(getRoute());
    }


    /**
     * AutoValue generates the value class, giving the pair value equality and null checks on both
     * fields.
     */
    @AutoValue
    abstract static class APIHolder {
        public static APIHolder create(
                @NonNull AudioRouteManagerApiBase api,
                @NonNull AudioRouteManagerApiFactory.ApiType apiType) {
            return new AutoValue_AudioRouteManager_APIHolder(api, apiType);
        }

        abstract AudioRouteManagerApiBase getAPI();

        abstract AudioRouteManagerApiFactory.ApiType getAPIType();
    }
}
