/*
 * Answers whether the device is a phone or a tablet with Detected, PossiblyDetected or NotDetected
 * for each type. The constructor first looks for the most specific known descriptor that covers
 * this device; if one is found, its type alone decides both answers. Otherwise tablet detection
 * uses screen metrics, and phone detection is derived from the results for the other types. Every
 * lookup goes through a LazyMap whose values come from detectDeviceInternal.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.util.Pair;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.collections.LazyMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class HardwareDeviceDetectorImpl implements HardwareDeviceDetector {

    private static final Log LOG = new Log(HardwareDeviceDetectorImpl.class);
    private final DeviceType mHardcodedDeviceOverride;
    private final DeviceMetricsProvider mDeviceMetricsProvider;

    /**
     * The field initializer runs before the constructor body, and each value is produced by
     * detectDeviceInternal when its type is looked up.
     */
    private final Map<DeviceType, DetectionResult> mMemoizedDetectionResults = LazyMap.empty(this::detectDeviceInternal);

    public HardwareDeviceDetectorImpl(KnownDeviceTypeProvider knownDeviceTypes,
                                      DeviceMetricsProvider deviceMetricsProvider,
                                      HardwareDeviceDescriptor deviceDescriptor) {
        // Computed once at construction, so the known device types are consulted only here.
        this.mHardcodedDeviceOverride = getHardcodedDeviceOverride(knownDeviceTypes, deviceDescriptor);
        this.mDeviceMetricsProvider = deviceMetricsProvider;
    }

    @Override
    public DetectionResult detectDevice(DeviceType type) {
        return mMemoizedDetectionResults.get(type);
    }

    private DetectionResult detectDeviceInternal(DeviceType type) {
        LOG.info("Running detection for device type: " + type + " ...");
        DetectionResult result;
        switch (type) {
            case Phone:
                result = detectPhone();
                break;
            case Tablet:
                result = detectTablet();
                break;
            // Any DeviceType other than Phone and Tablet is reported as NotDetected.
            default:
                result = DetectionResult.NotDetected;
                break;
        }
        LOG.info("Detection result for device type: " + type + " is: " + result);
        return result;
    }

    /**
     * A hardcoded override of any other type rules out a tablet with certainty before the metrics
     * are consulted.
     */
    private DetectionResult detectTablet() {
        if (mHardcodedDeviceOverride == DeviceType.Tablet) {
            return DetectionResult.Detected;
        } else if (mHardcodedDeviceOverride != null) {
            return DetectionResult.NotDetected;
        }
        // devices with a large screen layout and no hinge are probably tablets
        if (mDeviceMetricsProvider.isScreenLayoutLarge() && !mDeviceMetricsProvider.hasHinge()) {
            return DetectionResult.PossiblyDetected;
        }
        return DetectionResult.NotDetected;
    }

    private DetectionResult detectPhone() {
        if (mHardcodedDeviceOverride == DeviceType.Phone) {
            return DetectionResult.Detected;
        } else if (mHardcodedDeviceOverride != null) {
            return DetectionResult.NotDetected;
        }

        // it is considered a phone if no other device type is detected
        Set<DetectionResult> otherDeviceTypesDetectionResults = Arrays.stream(DeviceType.values()).filter(deviceType -> deviceType != DeviceType.Phone).map(this::detectDevice).collect(Collectors.toSet());

        // Phone is the complement of the other types: any Detected among them gives NotDetected,
        // any PossiblyDetected gives PossiblyDetected, and otherwise the phone is Detected. This
        // relies on no other type's detection asking for Phone, which would recurse.
        if (otherDeviceTypesDetectionResults.contains(DetectionResult.Detected)) {
            return DetectionResult.NotDetected;
        } else if (otherDeviceTypesDetectionResults.contains(DetectionResult.PossiblyDetected)) {
            return DetectionResult.PossiblyDetected;
        }
        return DetectionResult.Detected;
    }

    private DeviceType getHardcodedDeviceOverride(KnownDeviceTypeProvider knownDeviceTypes, HardwareDeviceDescriptor deviceDescriptor) {
        // Pairs are ordered by match count only, highest first. Entries with equal counts compare
        // as equal, so the TreeSet keeps the first one added and drops later ties.
        Set<Pair<Integer, DeviceType>> matchingDeviceDescriptors = new TreeSet<>(Comparator.comparing((Pair<Integer, DeviceType> p) -> p.first).reversed());
        for (Map.Entry<HardwareDeviceDescriptor, DeviceType> deviceTypeEntry : knownDeviceTypes.getKnownDeviceTypes()
                .entrySet()) {
            HardwareDeviceDescriptor hardwareDeviceDescriptor = deviceTypeEntry.getKey();
            // The known descriptor must cover this device, with its own null fields acting as
            // wildcards.
            if (hardwareDeviceDescriptor.isSupersetOf(deviceDescriptor)) {
                DeviceType deviceType = deviceTypeEntry.getValue();
                int matches = hardwareDeviceDescriptor.getNumberOfMatchingFields(deviceDescriptor);
                matchingDeviceDescriptors.add(Pair.create(matches, deviceType));
            }
        }

        if (matchingDeviceDescriptors.isEmpty()) {
            return null;
        }

        // The first element has the highest count. For example, a Tablet entry matching
        // manufacturer and model (2) wins over a Phone entry matching only manufacturer (1).
        return matchingDeviceDescriptors.iterator()
                .next().second;
    }

}
