/*
 * Delegates audio routing to the telecom ConnectionService instead of AudioManager. getRoute and
 * setRoute forward to the current ConnectionService instance; when none exists they report
 * Receiver or only log. Route and availability changes arrive as CallAudioState callbacks, which
 * are compared with the last state seen to decide which notifications to send. Watch detection
 * wraps a fallback detector taken from the AudioManager-based manager the factory would otherwise
 * choose. registerListeners needs a live ConnectionService, and unregisterListeners removes the
 * callback again.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.telecom.CallAudioState;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

public class AudioRouteManagerApiConnectionServiceImpl extends AudioRouteManagerWithDeviceCallback implements ConnectionService.AudioStateCallback {
	/**
	 * Last state passed to onCallAudioStateChanged. It is null until the first callback, which is
	 * then treated as a full change.
	 */
	@Nullable
	private CallAudioState mCallAudioState = null;
	private final BluetoothWatchDetector mBluetoothWatchDetector;

	private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApiConnectionServiceImpl.class);

	public AudioRouteManagerApiConnectionServiceImpl(AudioManager audioManager, ApiListener apiListener) {
		super(audioManager, apiListener);

		// May be null when the fallback cannot be built, and is passed as is to
		// BluetoothWatchDetectorConnectionService.
		final BluetoothWatchDetector fallbackBluetoothWatchDetector = getFallbackBluetoothWatchDetector(audioManager, apiListener);
		mBluetoothWatchDetector = new BluetoothWatchDetectorConnectionService(fallbackBluetoothWatchDetector);
	}

	@Nullable
	private BluetoothWatchDetector getFallbackBluetoothWatchDetector(AudioManager audioManager, ApiListener apiListener) {
		// Passing false skips the factory's ConnectionService branch, so the result is one of the
		// AudioManager-based types chosen by SDK level.
		var apiType = AudioRouteManagerApiFactory.getAppropriateApiVersion(false);

		if (apiType == AudioRouteManagerApiFactory.ApiType.CONNECTION_SERVICE) {
			return null;
		}

		// A whole route manager is built only to borrow its detector. If construction throws,
		// createApi yields null and so does this method.
		var api = AudioRouteManagerApiFactory.createApi(apiType, audioManager, apiListener);

		if (api == null) {
			return null;
		}

		return api.getBluetoothWatchDetector();
	}

	@Override
	public AudioRoute getRoute() {
		// Without a ConnectionService the real route is unknown, so Receiver is reported.
		if (!ConnectionService.hasInstance()) {
			log().warning("Could not check real audio route, ConnectionService not available");
			return AudioRoute.Receiver;
		}

		return ConnectionService.getInstance().getCurrentAudioRoute();
	}

	@Override
	public void setRoute(AudioRoute audioRoute, boolean userSelected) {
		var connectionService = ConnectionService.getInstance();

		if (connectionService == null) {
			log().info("Could not set audio route, ConnectionService not available");
			return;
		}

		// An auto-selected route is skipped only when all of these hold: strict priority lists are
		// off, the integration mode is "managed", Bluetooth is among the supported routes and more
		// than one Bluetooth device is offered. Telecom then keeps its own choice. User-selected
		// routes always go through.
		if (!userSelected && !Instance.preferences.strictAudioRoutePriorityLists.get() && "managed".equals(((Preferences) Instance.preferences).callIntegrationMode.get())) {
			final CallAudioState currentAudioState = ConnectionService.getInstance().getCallAudioState();
			if (currentAudioState != null) {
				// Masking with ROUTE_BLUETOOTH tests only the Bluetooth bit, whatever other routes
				// are supported.
				if ((currentAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) == CallAudioState.ROUTE_BLUETOOTH) {
					if (currentAudioState.getSupportedBluetoothDevices().size() > 1) {
						log().warning("Will not set auto-selected route, relying on Telecom subsystem.");
						return;
					}
				}
			}
		}

		log().info("Setting audio route %s", audioRoute.name());

		connectionService.setRoute(audioRoute);
	}

	@Override
	public BluetoothWatchDetector getBluetoothWatchDetector() {
		return mBluetoothWatchDetector;
	}

	@Override
	public void onCallAudioStateChanged(CallAudioState callAudioState) {
		// The first state has nothing to compare with, so both notifications fire.
		if (mCallAudioState == null) {
			notifyAvailableRoutesChanged();
			notifyAudioRouteChanged();
		} else {
			int oldRoute = mCallAudioState.getRoute();
			int newRoute = callAudioState.getRoute();
			// After the first state, only the changed parts notify. For example, a switch from
			// earpiece to speaker with an unchanged mask sends only a route change.
			if (newRoute != oldRoute) {
				notifyAudioRouteChanged();
			}
			int oldMask = mCallAudioState.getSupportedRouteMask();
			int newMask = callAudioState.getSupportedRouteMask();
			if (newMask != oldMask) {
				notifyAvailableRoutesChanged();
			}
		}
		// Stored last so that the next callback compares against this state.
		mCallAudioState = callAudioState;
	}

	@Override
	public boolean unregisterListeners() {
		if (!super.unregisterListeners()) {
			return false;
		}

		if (!ConnectionService.hasInstance()) {
			// No ConnectionService instance, nothing to unregister from.
			return true;
		}

		ConnectionService.getInstance().unregisterAudioStateCallback(this);

		return true;
	}

	@Override
	public boolean registerListeners() {
		if (!super.registerListeners()) {
			return false;
		}

		final ConnectionService instance = ConnectionService.getInstance();
		if (instance == null) {
			log().error("ConnectionService is null, cannot register audio state callback!");
			return false;
		}

		instance.registerAudioStateCallback(this);
		// Shortly after registering, deliver the call audio state ConnectionService already has, if any.
		AndroidUtil.handler.postDelayed(() -> {
			// The instance may be gone by the time the 50 ms delay ends, hence the re-check. If
			// Telecom already sent the same state, the comparison in onCallAudioStateChanged sends
			// no extra notifications.
			if (ConnectionService.hasInstance()) {
				if (ConnectionService.getInstance().getCallAudioState() != null) {
					onCallAudioStateChanged(ConnectionService.getInstance().getCallAudioState());
				}
			}
		}, 50L);

		return true;
	}

	@Override
	protected Log log() {
		return LOG;
	}
}
