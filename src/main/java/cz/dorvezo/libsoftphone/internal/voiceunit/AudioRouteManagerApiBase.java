package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Set;

/**
 * The way of one Android API level to read and choose the audio route of calls. It reports route
 * changes to its {@link ApiListener}.
 */
public abstract class AudioRouteManagerApiBase {

	/**
	 * Hears that the routes there are or the route taken changed.
	 */
	public interface ApiListener {
		void onAvailableRoutesChanged();

		void onRouteChanged();
	}

	private final AudioManager mAudioManager;
	private final ApiListener mApiListener;
	private boolean mInitialized;

	/**
	 * Both are used later without null checks.
	 */
	protected AudioRouteManagerApiBase(@NonNull AudioManager audioManager, @NonNull ApiListener apiListener) {
		mAudioManager = audioManager;
		mApiListener = apiListener;
	}

	protected AudioManager getAudioManager() {
		return mAudioManager;
	}

	protected void notifyAudioRouteChanged() {
		mApiListener.onRouteChanged();
	}

	protected void notifyAvailableRoutesChanged() {
		mApiListener.onAvailableRoutesChanged();
	}

	/**
	 * Asks the enumerator each time; nothing is cached.
	 */
	protected Set<AudioRoute> getRouteSetFromEnumerator() {
		return getAudioRouteEnumerator().enumerateRoutes(mAudioManager);
	}

	/**
	 * @return the routes there are, in the order of {@link AudioRoute}
	 */
	public AudioRoute[] getAvailableRoutes() {
		// Sorted by enum order, because the enumerator's set need not be ordered.
		return getRouteSetFromEnumerator().stream().sorted().toArray(AudioRoute[]::new);
	}

	/**
	 * Prepares the API for a call's audio; once until {@link #onDeinitialize()}.
	 */
	public void onInitialize() {
		// Repeat calls are ignored until onDeinitialize.
		if (mInitialized)
			return;
		log().info("Initializing");
		initialize();
		// Set only after initialize() returns, so if it throws, the next call tries again.
		mInitialized = true;
	}

	public void onDeinitialize() {
		// Deinitializing something never initialized does nothing.
		if (!mInitialized)
			return;
		log().info("Deinitializing");
		deinitialize();
		mInitialized = false;
	}

	public abstract AudioRoute getRoute();

	/**
	 * @param reset whether the user chose the route (rather than the voice unit's priorities)
	 */
	public abstract void setRoute(AudioRoute route, boolean reset);

	public abstract BluetoothWatchDetector getBluetoothWatchDetector();

	/**
	 * @return whether the listeners are registered
	 */
	public abstract boolean registerListeners();

	/**
	 * @return whether the listeners are unregistered
	 */
	public abstract boolean unregisterListeners();

	protected abstract AudioRouteEnumerator getAudioRouteEnumerator();

	protected abstract void initialize();

	protected abstract void deinitialize();

	protected abstract Log log();
}
