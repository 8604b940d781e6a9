/*
 * Decides whether the Bluetooth devices of the current Telecom call are all watches, judged by
 * their Bluetooth device class. With BLUETOOTH_CONNECT granted, it reads the supported Bluetooth
 * devices from the ConnectionService singleton's call audio state. Without the permission it
 * defers to a fallback detector, or answers false when there is none.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.telecom.CallAudioState;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class BluetoothWatchDetectorConnectionService implements BluetoothWatchDetector {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(BluetoothWatchDetectorConnectionService.class);

    /**
     * May be null; then a missing permission simply yields false.
     */
    private final BluetoothWatchDetector mFallback;

    public BluetoothWatchDetectorConnectionService(BluetoothWatchDetector fallback) {
        mFallback = fallback;
    }

    /**
     * Returns null when there is no service instance or no audio state, so an unknown state stays
     * distinct from an empty list.
     */
    private static Collection<BluetoothDevice> getBluetoothDevices() {
        final ConnectionService service = ConnectionService.getInstance();
        if (service == null)
            return null;
        final CallAudioState audioState = service.getCallAudioState();
        if (audioState == null)
            return null;
        // the supported devices may contain null entries; filter them out
        return audioState.getSupportedBluetoothDevices().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private boolean isBluetoothWatch(BluetoothDevice device) {
        return device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH;
    }

    @Override
    public boolean hasOnlyBluetoothWatch() {
        if (AndroidUtil.checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            final Collection<BluetoothDevice> devices = getBluetoothDevices();
            // An unknown audio state counts as not watch-only.
            if (devices == null) {
                LOG.info("Could not check Bluetooth watch state");
                return false;
            }
            // allMatch on an empty stream is true, so an empty device list answers true here.
            return devices.stream().allMatch(this::isBluetoothWatch);
        } else {
            if (mFallback != null)
                return mFallback.hasOnlyBluetoothWatch();
            else
                return false;
        }
    }
}
