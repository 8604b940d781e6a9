package cz.dorvezo.libsoftphone.telecom;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's connection service: Telecom hands it the app's calls when they are integrated with the
 * system. While it runs, Telecom owns the call audio: its route and state come from here.
 * <p>
 * In the "managed" call integration mode the engine's calls go through the system: the engine hands
 * each new call to Telecom ({@link #addCall}) through the app's system-managed calling account,
 * Telecom asks this service for the call's connection, the connection's callbacks (the system's call
 * screen answering, rejecting, hanging up, holding) go to the engine, and the call's changes in the
 * engine ({@link #updateCall}) to the connection.
 */
public class ConnectionService extends android.telecom.ConnectionService {
	private static final Log LOG = TelecomLog.createLog(ConnectionService.class);
	/** the extra of a call handed to Telecom: the engine's event id of the call */
	private static final String EXTRA_EVENT_ID = "cz.dorvezo.libsoftphone.telecom.EVENT_ID";

	/**
	 * Set from onCreate to onDestroy. It is volatile because the static JNI entry points read it.
	 */
	private static volatile ConnectionService sInstance;
	/** the calls handed to Telecom, by event id, until they end */
	private static final Map<Long, CallEvent> sCalls = new ConcurrentHashMap<>();

	private final Set<AudioStateCallback> mAudioStateCallbacks = new CopyOnWriteArraySet<>();
	/**
	 * This service's connections, by event id. Each is removed when its call ends.
	 */
	private final Map<Long, CallConnection> mConnections = new ConcurrentHashMap<>();
	/**
	 * The last state Telecom reported. It is null until the first report and after onDestroy.
	 */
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
		// Cleared so getInstance doesn't return a service Telecom has ended.
		sInstance = null;
		mCallAudioState = null;
		super.onDestroy();
	}

	/**
	 * Hands a new call of the engine to Telecom when the calls go through the system: in the "managed"
	 * call integration mode, with the app's system-managed calling account enabled.
	 */
	@JNI
	public static void addCall(CallEvent call) {
		if (!"managed".equals(Instance.preferences.callIntegrationMode.get()))
			return;
		final Optional<PhoneAccountHandle> handle = TelecomUtil.findSystemManagedPhoneAccountHandle(AndroidUtil.getApplicationContext());
		if (!handle.isPresent())
			return;
		// The event id rides in the extras so createConnection can find the call in sCalls.
		final Bundle extras = new Bundle();
		extras.putLong(EXTRA_EVENT_ID, call.getEventId());
		final Uri address = addressOf(call);
		// Stored before Telecom is asked, so the call is there whenever createConnection looks it
		// up.
		sCalls.put(call.getEventId(), call);
		try {
			if (call.getDirection() == Event.DIRECTION_INCOMING) {
				LOG.info("Adding incoming call %d from %s to Telecom", call.getEventId(), address);
				extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address);
				TelecomUtil.getTelecomService().require().addNewIncomingCall(handle.get(), extras);
			} else {
				LOG.info("Placing call %d to %s through Telecom", call.getEventId(), address);
				final Bundle placement = new Bundle();
				placement.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle.get());
				// For an outgoing call the extras are nested under EXTRA_OUTGOING_CALL_EXTRAS, the
				// bundle Telecom hands back in the connection request.
				placement.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
				TelecomUtil.getTelecomService().require().placeCall(address, placement);
			}
		} catch (SecurityException e) {
			LOG.error("Telecom did not take call %d: %s", call.getEventId(), e);
			// Dropped so the map holds only calls Telecom took.
			sCalls.remove(call.getEventId());
		}
	}

	/**
	 * The engine's call changed its state or hold: its connection follows.
	 */
	@JNI
	public static void updateCall(CallEvent call) {
		// A call that ended is dropped even when no connection was made for it.
		if (Instance.Calls.getState(call).isTerminal())
			sCalls.remove(call.getEventId());
		final ConnectionService service = sInstance;
		// With no service or no connection yet, there is nothing to update. createConnection takes
		// the call's current state when the connection is made.
		final CallConnection connection = service == null ? null : service.mConnections.get(call.getEventId());
		if (connection != null)
			connection.update();
	}

	/**
	 * @return the remote party's address: a SIP address, else a number
	 */
	private static Uri addressOf(CallEvent call) {
		final String uri = call.getRemoteUser(0).getTransportUri();
		// Example: "sip:100@pbx" gives "100@pbx" with scheme sip. "sip:100" gives "100", which has
		// no "@" and so becomes a tel number.
		final String address = uri.startsWith(PhoneAccount.SCHEME_SIP + ":") ? uri.substring(PhoneAccount.SCHEME_SIP.length() + 1) : uri;
		return Uri.fromParts(address.contains("@") ? PhoneAccount.SCHEME_SIP : PhoneAccount.SCHEME_TEL, address, null);
	}

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
		return createConnection(request);
	}

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
		return createConnection(request);
	}

	/**
	 * @return the connection of the engine's call that was handed to Telecom, in the call's state
	 */
	private Connection createConnection(ConnectionRequest request) {
		final Bundle extras = request.getExtras();
		final CallEvent call = extras == null ? null : sCalls.get(extras.getLong(EXTRA_EVENT_ID));
		if (call == null) {
			LOG.warning("No call of the app for the connection to %s", request.getAddress());
			return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
		}
		final CallConnection connection = new CallConnection(call, request);
		// Stored before update, which removes it again at once if the call has already ended.
		mConnections.put(call.getEventId(), connection);
		connection.update();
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
		// Unselected until Telecom reports a state, and for any route with no counterpart here.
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
		// Both Bluetooth routes map to Telecom's single Bluetooth route. Unselected and the rest
		// ask for wired headset or earpiece.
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
		// With no connection open, the request has no effect.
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
		// Stored before the callbacks run, so a callback reading getCallAudioState sees the new
		// state.
		mCallAudioState = state;
		for (AudioStateCallback callback : mAudioStateCallbacks)
			callback.onCallAudioStateChanged(state);
	}

	/**
	 * One call of the engine as Telecom sees it: what Telecom asks of it goes to the engine, whose
	 * changes of the call come back through {@link #update()}.
	 */
	private class CallConnection extends Connection {
		private final CallEvent mCall;

		CallConnection(CallEvent call, ConnectionRequest request) {
			mCall = call;
			setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
			// Tells the system the connection's audio is a VoIP call.
			setAudioModeIsVoip(true);
			// Hold and unhold requests reach the engine through onHold and onUnhold.
			setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
		}

		/**
		 * Takes the state of the engine's call: dialing, ringing, active or held, and at its end
		 * disconnected.
		 */
		void update() {
			final Call.State state = Instance.Calls.getState(mCall);
			if (state.isTerminal()) {
				// Removed first so no later update reaches a destroyed connection.
				mConnections.remove(mCall.getEventId());
				setDisconnected(new DisconnectCause(disconnectCauseOf(state)));
				destroy();
				return;
			}
			// States not listed leave the connection's state as it is.
			switch (state) {
				case Trying:
				case Ringing:
					setDialing();
					break;
				case IncomingTrying:
				case IncomingRinging:
					setRinging();
					break;
				case Established:
					// Held only when this side put the call on hold; a hold by the remote side
					// leaves it active.
					if (InstanceExt.Calls.getHoldStates(mCall).local)
						setOnHold();
					else
						setActive();
					break;
				default:
					break;
			}
		}

		@Override
		public void onCallAudioStateChanged(CallAudioState state) {
			ConnectionService.this.onCallAudioStateChanged(state);
		}

		@Override
		public void onAnswer(int videoState) {
			// Audio always; video only when Telecom's answer sends video.
			Instance.Calls.answerIncoming(mCall, new Call.DesiredMedia(true, VideoProfile.isTransmissionEnabled(videoState)));
		}

		@Override
		public void onHold() {
			Instance.Calls.setHeld(mCall, true);
		}

		@Override
		public void onUnhold() {
			Instance.Calls.setHeld(mCall, false);
		}

		@Override
		public void onReject() {
			Instance.Calls.rejectIncomingEverywhere(mCall, new Call.RejectReason("Rejected through Telecom", Call.RejectReason.Type.User));
		}

		@Override
		public void onDisconnect() {
			Instance.Calls.hangup(mCall, "Hung up through Telecom");
		}

		@Override
		public void onAbort() {
			Instance.Calls.hangup(mCall, "Aborted by Telecom");
		}
	}

	/**
	 * Any terminal state not listed maps to OTHER.
	 */
	private static int disconnectCauseOf(Call.State state) {
		switch (state) {
			case Busy:
				return DisconnectCause.BUSY;
			case Unauthorized:
			case Error:
				return DisconnectCause.ERROR;
			case IncomingRejected:
				return DisconnectCause.REJECTED;
			case IncomingMissed:
				return DisconnectCause.MISSED;
			case IncomingAnsweredElsewhere:
				return DisconnectCause.ANSWERED_ELSEWHERE;
			default:
				return DisconnectCause.OTHER;
		}
	}
}
