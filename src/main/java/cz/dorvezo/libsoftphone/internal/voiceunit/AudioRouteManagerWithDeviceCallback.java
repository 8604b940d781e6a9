/*
 * Base for route managers that learn about plugged and unplugged audio devices through an
 * AudioDeviceCallback, turning both events into notifyAvailableRoutesChanged. It also acts as its
 * own route enumerator through AudioRouteEnumeratorApi23 and leaves initialize and deinitialize
 * empty for subclasses.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioRouteManagerWithDeviceCallback extends AudioRouteManagerApiBase implements AudioRouteEnumeratorApi23 {
	/**
	 * Gates the callback so that events arriving after unregisterListeners are dropped.
	 */
	private boolean mListenersRegistered = false;
	final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
			if (mListenersRegistered) {
				notifyAvailableRoutesChanged();
			}
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
			if (mListenersRegistered) {
				notifyAvailableRoutesChanged();
			}
		}
	};

	public AudioRouteManagerWithDeviceCallback(AudioManager audioManager, ApiListener apiListener) {
		super(audioManager, apiListener);
	}

	@Override
	public boolean unregisterListeners() {
		mListenersRegistered = false;
		getAudioManager().unregisterAudioDeviceCallback(mAudioDeviceCallback);
		return true;
	}

	@Override
	public boolean registerListeners() {
		// Set before registering because the platform reports the current devices through
		// onAudioDevicesAdded right after registration, and that first report should notify.
		mListenersRegistered = true;

		// With a null handler, callbacks are delivered on the main looper.
		getAudioManager().registerAudioDeviceCallback(mAudioDeviceCallback, null);

		return true;
	}

	@Override
	protected final AudioRouteEnumerator getAudioRouteEnumerator() {
		return this;
	}

	@Override
	public void initialize () {
		// Nothing to do.
	}

	@Override
	public void deinitialize() {
		// Nothing to do.
	}
}
