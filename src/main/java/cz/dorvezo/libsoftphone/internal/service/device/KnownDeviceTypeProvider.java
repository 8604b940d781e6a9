package cz.dorvezo.libsoftphone.internal.service.device;

import java.util.Map;

/**
 * Devices whose type is known by their descriptor.
 */
public interface KnownDeviceTypeProvider {
	/**
	 * The map is keyed by descriptor, so HardwareDeviceDescriptor's equals and hashCode decide the
	 * lookups.
	 */
	Map<HardwareDeviceDescriptor, HardwareDeviceDetector.DeviceType> getKnownDeviceTypes();
}
