package cz.dorvezo.libsoftphone.telecom;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's connection service: Telecom hands it the app's calls when they are integrated with the
 * system. While it runs, Telecom owns the call audio: its route and state come from here.
 */
public class ConnectionService extends android.telecom.ConnectionService {
	private static final Log LOG = TelecomLog.createLog(ConnectionService.class);

	private static volatile ConnectionService sInstance;

	private final Set<AudioStateCallback> mAudioStateCallbacks = new CopyOnWriteArraySet<>();
	private CallAudioState mCallAudioState;

	/**
	 * Hears the call audio state Telecom reports.
	 */
	public interface AudioStateCallback {
		void onCallAudioStateChanged(CallAudioState callAudioState);
	}

	public static boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * @return the running service, or null
	 */
	@Nullable
	public static ConnectionService getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.info("Created");
		sInstance = this;
	}

	@Override
	public void onDestroy() {
		LOG.info("Destroyed");
		sInstance = null;
		mCallAudioState = null;
		super.onDestroy();
	}

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
		final CallConnection connection = new CallConnection(request);
		connection.setDialing();
		return connection;
	}

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
		final CallConnection connection = new CallConnection(request);
		connection.setRinging();
		return connection;
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
		LOG.warning("Outgoing connection to %s failed", request.getAddress());
	}

	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
		LOG.warning("Incoming connection from %s failed", request.getAddress());
	}

	@Nullable
	public CallAudioState getCallAudioState() {
		return mCallAudioState;
	}

	/**
	 * @return the route Telecom plays the calls on
	 */
	public AudioRoute getCurrentAudioRoute() {
		final CallAudioState state = mCallAudioState;
		if (state == null)
			return AudioRoute.Unselected;
		switch (state.getRoute()) {
			case CallAudioState.ROUTE_EARPIECE:
				return AudioRoute.Receiver;
			case CallAudioState.ROUTE_WIRED_HEADSET:
				return AudioRoute.Headset;
			case CallAudioState.ROUTE_SPEAKER:
				return AudioRoute.Speaker;
			case CallAudioState.ROUTE_BLUETOOTH:
				return AudioRoute.BluetoothSCO;
			default:
				return AudioRoute.Unselected;
		}
	}

	/**
	 * Asks Telecom to play the calls on {@code route}.
	 */
	public void setRoute(AudioRoute route) {
		final int telecomRoute;
		switch (route) {
			case Receiver:
				telecomRoute = CallAudioState.ROUTE_EARPIECE;
				break;
			case Headset:
				telecomRoute = CallAudioState.ROUTE_WIRED_HEADSET;
				break;
			case Speaker:
				telecomRoute = CallAudioState.ROUTE_SPEAKER;
				break;
			case BluetoothSCO:
			case BluetoothA2DP:
				telecomRoute = CallAudioState.ROUTE_BLUETOOTH;
				break;
			default:
				telecomRoute = CallAudioState.ROUTE_WIRED_OR_EARPIECE;
				break;
		}
		for (Connection connection : getAllConnections())
			connection.setAudioRoute(telecomRoute);
	}

	public void registerAudioStateCallback(AudioStateCallback callback) {
		mAudioStateCallbacks.add(callback);
	}

	public void unregisterAudioStateCallback(AudioStateCallback callback) {
		mAudioStateCallbacks.remove(callback);
	}

	private void onCallAudioStateChanged(CallAudioState state) {
		LOG.info("Call audio state: %s", state);
		mCallAudioState = state;
		for (AudioStateCallback callback : mAudioStateCallbacks)
			callback.onCallAudioStateChanged(state);
	}

	/**
	 * One call as Telecom sees it.
	 */
	private class CallConnection extends Connection {
		CallConnection(ConnectionRequest request) {
			setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
			setAudioModeIsVoip(true);
			setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
		}

		@Override
		public void onCallAudioStateChanged(CallAudioState state) {
			ConnectionService.this.onCallAudioStateChanged(state);
		}

		@Override
		public void onAnswer() {
			setActive();
		}

		@Override
		public void onHold() {
			setOnHold();
		}

		@Override
		public void onUnhold() {
			setActive();
		}

		@Override
		public void onReject() {
			end(DisconnectCause.REJECTED);
		}

		@Override
		public void onDisconnect() {
			end(DisconnectCause.LOCAL);
		}

		@Override
		public void onAbort() {
			end(DisconnectCause.CANCELED);
		}

		private void end(int cause) {
			setDisconnected(new DisconnectCause(cause));
			destroy();
		}
	}
}
