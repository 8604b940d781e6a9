/*
 * Decides whether every Bluetooth SCO communication device that AudioManager lists is a watch,
 * judged by product name. Available communication devices are filtered to the SCO type. Those
 * whose name contains "watch" in any letter case are counted, and the count is compared with the
 * total.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.ali.Log;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class BluetoothWatchDetectorAPI31 implements BluetoothWatchDetector {
  private static final Log LOG =
      VoiceUnitManager.LOG.scopedFor(BluetoothWatchDetectorAPI31.class);
  private final AudioManager mAudioManager;

  public BluetoothWatchDetectorAPI31(AudioManager audioManager) {
    mAudioManager = audioManager;
  }

  /**
   * Returns true if all the available Bluetooth SCO communication devices are watches
   */
  @Override
  public boolean hasOnlyBluetoothWatch() {
    final List<AudioDeviceInfo> communicationDevices = mAudioManager.getAvailableCommunicationDevices();

    final List<AudioDeviceInfo> bluetoothCommunicationDevices = communicationDevices.stream()
        .filter(d -> d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        .collect(Collectors.toList());
    // No SCO devices yields false rather than a vacuous true.
    if (bluetoothCommunicationDevices.size() == 0) {
      return false;
    }

    final long watchDevices = bluetoothCommunicationDevices.stream()
        .filter(this::isBluetoothWatch).count();
    // Example: two SCO devices with one watch gives 1 != 2, so false.
    boolean isWatch = watchDevices == bluetoothCommunicationDevices.size();

    LOG.info("Device has only Bluetooth watch status: %b", isWatch);
    return isWatch;
  }

  public boolean isBluetoothWatch(AudioDeviceInfo device) {
    // A device counts as a watch when its product name contains "watch"
    String name = device.getProductName().toString();
    // Locale.ROOT keeps the lowercasing independent of the device language.
    return name.toLowerCase(Locale.ROOT).contains("watch");
  }
}
