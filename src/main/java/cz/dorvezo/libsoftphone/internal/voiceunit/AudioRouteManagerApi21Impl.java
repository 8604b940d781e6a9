/*
 * Handles audio routes on older Android by combining AudioManager's speakerphone flag with a
 * Bluetooth route driven through BluetoothAPIOwner. getRoute derives the current route by
 * priority, and setRoute turns the competing output off before turning the requested one on. The
 * Bluetooth callbacks and setRoute both feed notifyAudioRouteChanged or
 * notifyAvailableRoutesChanged. The Bluetooth API is set up in registerListeners and again on
 * demand in trySetBluetooth, and torn down in unregisterListeners.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio route handling based on the speakerphone flag of {@link AudioManager} and the Bluetooth
 * route API.
 */
public class AudioRouteManagerApi21Impl extends AudioRouteManagerApiBase implements BluetoothSCO.Listener,
                                                                                     BluetoothAPI.BluetoothEventReceiver {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApi21Impl.class);

    /**
     * Holds the Bluetooth API; getRoute allows getBluetoothAPI to return null and checks before
     * use.
     */
    private final BluetoothAPIOwner mBluetoothAPIOwner = new BluetoothAPIOwner();

    /**
     * Ignores its argument; receiver and speaker are always offered, and BluetoothSCO only while a
     * Bluetooth headset is reported available.
     */
    private final AudioRouteEnumerator mAudioRouteEnumerator = unused -> {
        final Set<AudioRoute> availableRoutesSet = new HashSet<>();

        availableRoutesSet.add(getReceiverRoute());
        availableRoutesSet.add(AudioRoute.Speaker);
        if (canUseBluetoothSCO()) {
            availableRoutesSet.add(AudioRoute.BluetoothSCO);
        }

        return availableRoutesSet;
    };

    /**
     * Built on the same owner as the routing code.
     */
    private final BluetoothWatchDetector mBluetoothWatchDetector = new BluetoothWatchDetectorBluetoothAPI(mBluetoothAPIOwner);

    public AudioRouteManagerApi21Impl(
            @NonNull AudioManager audioManager, @NonNull ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @NonNull
    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator() {
        return mAudioRouteEnumerator;
    }

    private AudioRoute getReceiverRoute() {
        return AudioRoute.Receiver;
    }

    private void trySetBluetooth(boolean enable) {
        // If the Bluetooth API cannot be initialized, the route is left unchanged and nothing is
        // logged here.
        if (!mBluetoothAPIOwner.initialize(this, this)) {
            return;
        }

        if (enable) {
            // Starting is refused, with only a warning, when no headset is available or the
            // Bluetooth route is interrupted, so a requested Bluetooth route may not take effect.
            if (!BluetoothAPI.isBluetoothHeadsetAvailable() || mBluetoothAPIOwner.getBluetoothAPI().isBluetoothRouteInterrupted()) {
                log().warning(
                        "Trying to set Bluetooth on, but headset was not connected or route interrupted");
            } else {
                log().info("Setting bluetooth route ON");
                mBluetoothAPIOwner.getBluetoothAPI().startBluetoothRoute();
            }
        } else {
            log().info("Setting bluetooth route OFF");
            mBluetoothAPIOwner.getBluetoothAPI().stopBluetoothRoute();
        }
    }

    protected boolean canUseBluetoothSCO() {
        return BluetoothAPI.isBluetoothHeadsetAvailable();
    }

    @Override
    public AudioRoute getRoute() {
        final BluetoothAPI bluetoothAPI = mBluetoothAPIOwner.getBluetoothAPI();
        if (bluetoothAPI != null && bluetoothAPI.isBluetoothRouteStarted()) {
            return AudioRoute.BluetoothSCO;
        }

        if (getAudioManager().isSpeakerphoneOn()) {
            return AudioRoute.Speaker;
        }

        final boolean wiredHeadsetIsOn =
                getRouteSetFromEnumerator().stream().anyMatch(r -> r == AudioRoute.Headset);

        if (wiredHeadsetIsOn) {
            return AudioRoute.Headset;
        }

        return AudioRoute.Receiver;
    }

    @Override
    public void setRoute(AudioRoute route, boolean reset) {
        // Because getRoute never returns Unselected or BluetoothA2DP, requests for those always go
        // through the switch; any other route that is already current returns without a
        // notification.
        if (getRoute() == route) {
            return;
        }

        switch (route) {
            // All three turn both outputs off; getRoute then reports Headset or Receiver depending
            // on the enumerated routes.
            case Unselected:
            case Receiver:
            case Headset:
                trySetBluetooth(false);
                setSpeakerphone(false);
                // Posted so the route-changed event runs after this method returns; it is posted
                // even when trySetBluetooth refused the change, and the Bluetooth callbacks may
                // send further events when the route actually starts or stops.
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;

            case BluetoothSCO:
            // BluetoothA2DP is handled the same as BluetoothSCO.
            case BluetoothA2DP:
                // Speakerphone is turned off before Bluetooth starts, and in the Speaker case
                // Bluetooth stops before speakerphone starts, so the two are never requested on
                // together.
                setSpeakerphone(false);
                trySetBluetooth(true);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;

            case Speaker:
                trySetBluetooth(false);
                setSpeakerphone(true);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
        }
    }

    @NonNull
    @Override
    public BluetoothWatchDetector getBluetoothWatchDetector() {
        return mBluetoothWatchDetector;
    }

    @Override
    public boolean unregisterListeners() {
        // Always returns true, so AudioRouteManager treats unregistering as successful.
        mBluetoothAPIOwner.destroy();
        return true;
    }

    @Override
    public boolean registerListeners() {
        // Returns true whatever initialize reports; trySetBluetooth initializes again before each
        // Bluetooth change.
        mBluetoothAPIOwner.initialize(this, this);
        return true;
    }

    @NonNull
    @Override
    protected Log log() {
        return LOG;
    }

    private void setSpeakerphone(boolean enable) {
        log().info("Setting speakerphone " + (enable ? "ON" : "OFF"));
        getAudioManager().setSpeakerphoneOn(enable);
        // Reads the flag back after writing it; a mismatch is only logged and the route change
        // continues.
        if (getAudioManager().isSpeakerphoneOn() != enable) {
            log().warning("Speakerphone mode did not change as expected!");
        }
    }

    @Override
    public void onBluetoothConnectionChanged() {
        // Connection changes, and route start or stop below, become route-changed events; headset
        // connect and disconnect instead signal that the available routes changed.
        notifyAudioRouteChanged();
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        log().info("onBluetoothHeadsetConnected - triggering onAvailableRoutesChanged.");
        notifyAvailableRoutesChanged();
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        log().info("onBluetoothHeadsetDisconnected - triggering onAvailableRoutesChanged.");
        notifyAvailableRoutesChanged();
    }

    @Override
    public void onAudioRouteStarted() {
        log().info("onAudioRouteStarted - triggering onRouteChanged.");
        notifyAudioRouteChanged();
    }

    @Override
    public void onAudioRouteStopped() {
        log().info("onAudioRouteStopped - triggering onRouteChanged.");
        notifyAudioRouteChanged();
    }

    /**
     * Empty: the Bluetooth setup happens in registerListeners and trySetBluetooth instead.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void deinitialize() {
    }
}
