/*
 * Tracks Bluetooth headset connections and drives the SCO voice audio link for calls, reporting
 * changes to registered event receivers and a listener. The constructor asks for the HEADSET
 * profile proxy; once it connects, a broadcast receiver is registered 200 ms later for headset
 * connection and SCO audio state changes. Starting or stopping the route goes through
 * ScoStateChanger, which keeps calling AudioManager until the broadcast-updated active flag
 * matches the wanted state. Interrupting drops the proxy and receiver, and restoring recreates
 * them; the route must be started again separately.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BluetoothSCO implements BluetoothAPI {
	private final AudioManager mAudioManager = AndroidUtil.getSystemService(AudioManager.class);
	private final BluetoothAdapter mBTAdapter;
	/**
	 * Delay in milliseconds before a headset connection change reaches AudioManager and the event
	 * receivers.
	 */
	private int mAudioRouteConnectionDelay = 700;
	private BluetoothHeadset mBTHeadset;
	private BluetoothReceiver mBTReceiver;
	/**
	 * True while SCO audio is connected; set from SCO broadcasts and cleared when the profile
	 * proxy disconnects or the route is interrupted.
	 */
	private boolean mIsAudioRouteActive;
	/**
	 * True once a headset connection has been reported, so interrupting knows whether to report a
	 * disconnection.
	 */
	private boolean mIsAudioRouteConnected;
	private ArrayList<BluetoothEventReceiver> mReceivers;
	private Listener mListener;
	/**
	 * Filled by the startup query and by connection broadcasts. As a set, a device reported by
	 * both is counted once.
	 */
	private final Set<BluetoothDevice> mConnectedDevices = new HashSet<>();
	private final ScoStateChanger mStateChanger = new ScoStateChanger();

	interface Listener {
		void onBluetoothConnectionChanged();
	}

	// Initializes BluetoothAdapter
	BluetoothSCO(Listener mListener) throws BluetoothUnavailableException {
		this.mListener = mListener;
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();

		// No adapter means no Bluetooth hardware, so construction fails; a disabled adapter is
		// only logged and still gets a receiver.
		if (mBTAdapter == null) {
			VoiceUnitManager.LOG.warning("Bluetooth - Device does not support bluetooth!");
			throw new BluetoothUnavailableException();
		}

		if (!mBTAdapter.isEnabled()) {
			VoiceUnitManager.LOG.info("Bluetooth - Bluetooth adapter is not enabled");
		}
		mIsAudioRouteActive = false;
		mIsAudioRouteConnected = false;
		mReceivers = new ArrayList<>();

		enableReceiver(true);
		// Devices already connected at startup send no connection broadcast, so they are queried
		// directly.
		if (mBTAdapter.getState() == BluetoothAdapter.STATE_ON) {
			VoiceUnitManager.LOG.info("Bluetooth - adapter was already running when the application was starting.");
			initializeConnectedDevices();
		}
	}

	/**
	 * When the adapter is already running at the time the application starts, check if there are any connected Bluetooth devices
	 */
	private void initializeConnectedDevices() {
		mBTAdapter.getProfileProxy(AndroidUtil.getContext(), new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
				VoiceUnitManager.LOG.info(String.format("Bluetooth - initialization found %d connected devices", connectedDevices.size()));
				// Filled asynchronously once the proxy connects, so the set may be empty right
				// after construction.
				mConnectedDevices.addAll(connectedDevices);
			}

			@Override
			public void onServiceDisconnected(int profile) {
				// Ignored
			}
		}, BluetoothProfile.HEADSET);
	}

	@Override
	public void registerReceiver(BluetoothEventReceiver receiver) {
		mReceivers.add(receiver);
	}

	@Override
	public boolean isBluetoothRouteStarted() {
		return mIsAudioRouteActive;
	}

	private void enableReceiver(boolean run) {
		if (mBTAdapter == null) return;
		if (run) {
			// Does nothing if a receiver exists, so repeated restores don't request a second
			// proxy.
			if (mBTReceiver != null) return;
			mBTReceiver = new BluetoothReceiver();
			mBTAdapter.getProfileProxy(AndroidUtil.getContext(), mBTReceiver, BluetoothProfile.HEADSET);
		} else {
			if (mBTReceiver == null) return;
			if (mBTHeadset != null) {
				mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadset);
				mBTHeadset = null;
			}
			// Registration happens 200 ms after the proxy connects, so an interrupt before then
			// finds the receiver unregistered and Android throws IllegalArgumentException.
			try {
				AndroidUtil.getApplicationContext().unregisterReceiver(mBTReceiver);
			} catch (IllegalArgumentException e) {
				VoiceUnitManager.LOG.warning("error when unregister BluetoothReceiver, reason : ", e.getMessage());
			}
			mBTReceiver = null;
		}
	}

	@Override
	public boolean hasOnlyBluetoothWatch() {
		// Examples: one watch gives true, a watch and a headset give false, and an empty set gives
		// false.
		if (!mBTAdapter.isEnabled()) return false;
		int watches = 0;
		int others = 0;
		for (BluetoothDevice device : mConnectedDevices) {
			if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
				watches++;
			} else {
				others++;
			}
		}
		VoiceUnitManager.LOG.info("Bluetooth - hasOnlyBluetoothWatch stat: wc: " + watches + " oc: " + others);
		return watches > 0 && others == 0;
	}

	/**
	 * Interrupts the bluetooth route (audio stream from bluetooth to speaker)
	 * by unregistering bluetooth receiver. The route will not be restored until
	 * restoreBluetoothRoute() is called.
	 */
	@Override
	public void interruptBluetoothRoute() {
		// Reads as (start pending and not yet active) or active, so both an in-progress start and
		// a live route are shut down.
		if (mStateChanger.isDesired() && !mIsAudioRouteActive || isBluetoothRouteStarted()) {
			mStateChanger.interrupt();
			if (isBluetoothRouteStarted()) setBTHeadsetScoConnection(false);
			// SCO is stopped only if the last attempt was a start, leaving a stop that already
			// went out alone.
			if (mStateChanger.mStartRequested) mAudioManager.stopBluetoothSco();
		}
		if (mIsAudioRouteConnected) {
			// Delay 0 still posts to the handler, so receivers hear of it after this method
			// returns.
			setBTHeadsetConnection(false, 0);
		}
		enableReceiver(false);
	}

	/**
	 * Re-register bluetooth receiver. Does not start bluetooth route in any way,
	 * only restores the ability
	 */
	@Override
	public void restoreBluetoothRoute() {
		enableReceiver(true);
	}

	/**
	 * returns whether the route was interrupted using interruptBluetoothRoute() call
	 *
	 * @return true interrupted
	 */
	@Override
	public boolean isBluetoothRouteInterrupted() {
		// Also false as soon as enableReceiver(true) creates the receiver, before its broadcasts
		// are registered.
		return mBTReceiver == null;
	}

	/**
	 * unregister bluetooth receiver
	 */
	@Override
	public void tearDown() {
		// The stop is requested before the receiver and event receivers are dropped.
		stopBluetoothRoute();
		enableReceiver(false);
		mReceivers.clear();
	}

	// starts bluetooth route
	@Override
	public void startBluetoothRoute() {
		VoiceUnitManager.LOG.info("Bluetooth - startBluetoothRoute()");

		if (BluetoothAPI.isBluetoothHeadsetAvailable() && !isBluetoothRouteInterrupted()) {
			// SCO carries voice audio, so communication mode is forced before connecting.
			if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
				VoiceUnitManager.LOG.warning("Bluetooth - AudioManager not in MODE_IN_COMMUNICATION! Setting now...");
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			mStateChanger.change(true);
		} else {
			VoiceUnitManager.LOG.warning("Bluetooth - No headset connected or route interrupted");
		}
	}

	// stops bluetooth route
	@Override
	public void stopBluetoothRoute() {
		VoiceUnitManager.LOG.info("Bluetooth - stopBluetoothRoute()");

		// Only an active route is stopped; a start still retrying is left to its remaining
		// attempts.
		if (!mIsAudioRouteActive) {
			return;
		}

		VoiceUnitManager.LOG.info("Bluetooth - stopping bluetooth route");
		mStateChanger.change(false);
	}


	private void setBTHeadsetConnection(boolean connected, int delay) {
		VoiceUnitManager.LOG.info("Bluetooth - Headset " + (connected ? "CONNECTED" : "DISCONNECTED"));
		// The flag changes at once, but AudioManager and receivers are updated only after the
		// delay, using the captured value.
		mIsAudioRouteConnected = connected;

		AndroidUtil.handler.postDelayed(() -> {
			mAudioManager.setBluetoothScoOn(connected);
			for (BluetoothEventReceiver receiver : mReceivers) {
				if (connected) receiver.onBluetoothHeadsetConnected();
				else receiver.onBluetoothHeadsetDisconnected();
			}
		}, delay);
	}

	private void setBTHeadsetScoConnection(boolean active) {
		// Runs synchronously from the SCO broadcast or an interrupt, unlike the delayed headset
		// connection change.
		mIsAudioRouteActive = active;
		for (BluetoothEventReceiver receiver : mReceivers) {
			if (active) receiver.onAudioRouteStarted();
			else receiver.onAudioRouteStopped();
		}
	}

	/**
	 * Changes the state of SCO connection.
	 * If true is passed, also triggers connection BT <-> device
	 */
	private class ScoStateChanger {
		/**
		 * With 20 attempts 200 ms apart, a change is given about four seconds before it is
		 * reported as failed.
		 */
		private static final int NUMBER_OF_ATTEMPTS = 20;
		private static final int ATTEMPT_DELAY = 200;

		private boolean mDesired;
		private boolean mStartRequested;
		private int mAttemptsLeft = 0;
		/**
		 * A Handler built without a Looper binds to the creating thread's Looper, so BluetoothSCO
		 * must be constructed on a thread that has one.
		 */
		private Handler mHandler = new Handler();
		/**
		 * A single Runnable instance is kept so removeCallbacks can cancel the exact callback that
		 * was posted.
		 */
		private Runnable runnable = this::runConnectAttempts;

		public boolean isDesired() {
			return mDesired;
		}

		public void interrupt() {
			mDesired = false;
			mStateChanger.stopConnectAttempts(false);
		}

		private void stopConnectAttempts(boolean success) {
			if (success)
				VoiceUnitManager.LOG.info("Bluetooth - SCO update finished successfully in " + (NUMBER_OF_ATTEMPTS - mAttemptsLeft + 1) + " attempts. Current state: " + mIsAudioRouteActive);
			else
				VoiceUnitManager.LOG.warning("Bluetooth - SCO update failed. Current state is: " + mIsAudioRouteActive);
			mAttemptsLeft = 0;
			// After success or failure, the wanted state falls back to the actual one, so a failed
			// start leaves mDesired false.
			mDesired = mIsAudioRouteActive;
			mHandler.removeCallbacks(runnable);
		}

		private void runConnectAttempts() {
			// The active flag changes only through broadcasts, so each retry first checks whether
			// the last call already took effect.
			if (mDesired == mIsAudioRouteActive) {
				stopConnectAttempts(true);
				return;
			}
			if (mDesired) {
				mAudioManager.startBluetoothSco();
				mStartRequested = true;
			} else {
				mAudioManager.stopBluetoothSco();
				mStartRequested = false;
			}
			// Only a state change caught between calls counts here, since the flag comes from
			// broadcasts delivered on the main thread.
			if (isBluetoothRouteStarted() == mDesired) {
				mListener.onBluetoothConnectionChanged();
				stopConnectAttempts(true);
				return;
			}
			mAttemptsLeft--;
			if (mAttemptsLeft > 0) {
				mHandler.postDelayed(runnable, ATTEMPT_DELAY);
			} else {
				stopConnectAttempts(false);
			}
		}

		private void change(boolean desired) {
			// Nothing to do when both the target and the actual state already match.
			if (mDesired == desired && mIsAudioRouteActive == desired) return;
			mDesired = desired;
			// A retry is already posted; it reads the new mDesired, so resetting the counter gives
			// the new target a full 20 attempts.
			if (mAttemptsLeft > 0) {
				// attempts already running; only reset the attempt counter
				mAttemptsLeft = NUMBER_OF_ATTEMPTS;
				return;
			}
			mAttemptsLeft = NUMBER_OF_ATTEMPTS;
			runConnectAttempts();
		}
	}

	// Class which listens to BT headset state changes
	private class BluetoothReceiver extends BroadcastReceiver implements BluetoothProfile.ServiceListener {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();

			if (action == null) {
				return;
			}

			switch (action) {
				// state of the whole bluetooth headset is changed
				case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
					// A missing state extra is treated as a disconnection.
					final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					if (state == BluetoothHeadset.STATE_CONNECTED) {
						mConnectedDevices.add(device);
						VoiceUnitManager.LOG.info("BluetoothReceiver - device connected");
						setBTHeadsetConnection(true, mAudioRouteConnectionDelay);
					} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
						mConnectedDevices.remove(device);
						VoiceUnitManager.LOG.info("BluetoothReceiver - device disconnected");
						setBTHeadsetConnection(false, mAudioRouteConnectionDelay);
					} else if (state != BluetoothHeadset.STATE_CONNECTING) { // < unused state
						VoiceUnitManager.LOG.warning("BluetoothReceiver - device unknown state changed: " + state);
					}
					break;

				case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
					final int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
					// SCO updates are ignored while no route is wanted or active, so SCO changes
					// we did not ask for leave the state alone.
					if (!mStateChanger.isDesired() && !mIsAudioRouteActive) break;
					if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
						VoiceUnitManager.LOG.info("BluetoothReceiver - device SCO audio state connected - bluetooth route started");
						setBTHeadsetScoConnection(true);
					} else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
						VoiceUnitManager.LOG.info("BluetoothReceiver - device SCO audio state disconnected - bluetooth route stopped");
						setBTHeadsetScoConnection(false);
					} else if (scoState == AudioManager.SCO_AUDIO_STATE_ERROR) {
						VoiceUnitManager.LOG.info("BluetoothReceiver - device SCO audio state error - bluetooth route stopped");
						setBTHeadsetScoConnection(false);
					} else {
						VoiceUnitManager.LOG.warning("BluetoothReceiver - device unknown SCO state changed: " + scoState);
					}
					break;
			}
		}

		// Called when the headset proxy object is disconnected
		@Override
		public void onServiceDisconnected(int profile) {
			if (profile != BluetoothProfile.HEADSET) {
				return;
			}

			VoiceUnitManager.LOG.info("Bluetooth - HEADSET profile disconnected");

			mBTHeadset = null;
			// Losing the proxy means SCO is no longer tracked, so the route is marked inactive
			// without notifying receivers.
			mIsAudioRouteActive = false;
		}

		// Called when the headset proxy object is connected
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile != BluetoothProfile.HEADSET) {
				return;
			}

			VoiceUnitManager.LOG.info("Bluetooth - HEADSET profile connected");
			// register listener for bluetooth events
			mBTHeadset = (BluetoothHeadset) proxy;
			VoiceUnitManager.LOG.info("Bluetooth - Registering receiver");
			// The receiver is registered after a delay; initializeReceiver checks the proxy again
			// in case an interrupt cleared it meanwhile.
			AndroidUtil.handler.postDelayed(this::initializeReceiver, 200);
		}

		private IntentFilter getIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			return intentFilter;
		}

		private void initializeReceiver() {
			if (mBTHeadset == null) return;
			IntentFilter filter = getIntentFilter();
			// From Android 13 the overload with an export flag is used, and the receiver is
			// registered as exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				AndroidUtil.getApplicationContext().registerReceiver(mBTReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				AndroidUtil.getApplicationContext().registerReceiver(mBTReceiver, filter);
			}

			// check if any bluetooth device is already connected
			List<BluetoothDevice> bluetoothDevices = mBTHeadset.getConnectedDevices();

			// Headsets connected before registration send no broadcast, so the connection is
			// reported here after the usual delay.
			if (!bluetoothDevices.isEmpty()) {
				VoiceUnitManager.LOG.info("Bluetooth - From sticky state - bt headset connected");
				setBTHeadsetConnection(true, mAudioRouteConnectionDelay);
			}
		}
	}
}
