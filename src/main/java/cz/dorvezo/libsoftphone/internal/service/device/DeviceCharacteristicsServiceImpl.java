/*
 * Decides whether the device is a phone or a tablet by combining a stored user choice with
 * hardware detection, and lets callers set or clear that choice. onServiceStarted builds the
 * storage Eventual and the HardwareDeviceDetector, using the injected factories when set and the
 * default create methods otherwise. Every other method reads those two fields, so each relies on
 * the service having started. resolveDeviceType maps the storage to a result and prefers the
 * user's choice. reportDeviceTypeToTracking sends hardware details and both detection results to
 * TrackingService, but only when detection was uncertain.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.libsoftphone.tracking.TrackingType;

import java.util.function.Supplier;

public class DeviceCharacteristicsServiceImpl extends ServiceImpl<SDKServices.Service> implements DeviceCharacteristicsService {

    private static final Log LOG = new Log(DeviceCharacteristicsServiceImpl.class);
    /**
     * Optional factories that take effect only if set before onServiceStarted, where they replace
     * the default storage and detector.
     */
    private Supplier<Eventual<UserDeviceTypeSelectionStorage>> mDeviceCharacteristicsStorageFactory;
    private Supplier<HardwareDeviceDetector> mHardwareDeviceDetectorFactory;

    /**
     * Both stay null until onServiceStarted runs, so calling any service method earlier
     * dereferences null.
     */
    private Eventual<UserDeviceTypeSelectionStorage> mDeviceCharacteristicsStorage;
    private HardwareDeviceDetector mHardwareDeviceDetector;

    public void setDeviceCharacteristicsStorageFactory(Supplier<Eventual<UserDeviceTypeSelectionStorage>> factory) {
        mDeviceCharacteristicsStorageFactory = factory;
    }

    public void setHardwareDeviceDetectorFactory(Supplier<HardwareDeviceDetector> factory) {
        mHardwareDeviceDetectorFactory = factory;
    }

    private Eventual<UserDeviceTypeSelectionStorage> createDeviceCharacteristicsStorageProvider() {
        if (mDeviceCharacteristicsStorageFactory != null) {
            return mDeviceCharacteristicsStorageFactory.get();
        } else {
            return UserDeviceTypeSelectionStorage.create(this);
        }
    }

    private HardwareDeviceDetector createHardwareDeviceDetector() {
        if (mHardwareDeviceDetectorFactory != null) {
            return mHardwareDeviceDetectorFactory.get();
        } else {
            return HardwareDeviceDetector.create(this);
        }
    }

    @Override
    public void onServiceStarted() {
        mDeviceCharacteristicsStorage = createDeviceCharacteristicsStorageProvider();
        mHardwareDeviceDetector = createHardwareDeviceDetector();
    }

    @Override
    public Eventual<ResolvedDeviceType> resolveDeviceType() {
        // The result is mapped from the storage Eventual, so it becomes available only once the
        // storage does. A stored Phone or Tablet choice returns at once and skips hardware
        // detection.
        return mDeviceCharacteristicsStorage.map(deviceCharacteristicsStorage -> {
            UserDeviceTypeSelectionStorage.StoredDeviceType userSetDeviceType = deviceCharacteristicsStorage.getUserSetDeviceType();
            if (userSetDeviceType == UserDeviceTypeSelectionStorage.StoredDeviceType.Tablet) {
                LOG.info("User set device type to tablet");
                return ResolvedDeviceType.Tablet;
            } else if (userSetDeviceType == UserDeviceTypeSelectionStorage.StoredDeviceType.Phone) {
                LOG.info("User set device type to phone");
                return ResolvedDeviceType.Phone;
            }

            // Both detections run before the branching. A certain phone beats a certain tablet,
            // certainty beats a possible match, and a possible phone beats a possible tablet. For
            // example, with no hardcoded override and a large, hingeless screen, the tablet is
            // PossiblyDetected, which makes the phone PossiblyDetected too, so the result is
            // ProbablyPhone.
            HardwareDeviceDetector.DetectionResult tabletDetectionResult = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Tablet);
            HardwareDeviceDetector.DetectionResult phoneDetectionResult = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Phone);
            if (phoneDetectionResult == HardwareDeviceDetector.DetectionResult.Detected) {
                LOG.info("Detected phone");
                return ResolvedDeviceType.Phone;
            } else if (tabletDetectionResult == HardwareDeviceDetector.DetectionResult.Detected) {
                LOG.info("Detected tablet");
                return ResolvedDeviceType.Tablet;
            } else if (phoneDetectionResult == HardwareDeviceDetector.DetectionResult.PossiblyDetected) {
                LOG.info("Probably phone");
                return ResolvedDeviceType.ProbablyPhone;
            } else if (tabletDetectionResult == HardwareDeviceDetector.DetectionResult.PossiblyDetected) {
                LOG.info("Probably tablet");
                return ResolvedDeviceType.ProbablyTablet;
            } else {
                // Reached when neither detection found anything, so the fallback is a certain
                // Phone rather than ProbablyPhone.
                LOG.warning("Unable to detect device type, defaulting to phone");
                return ResolvedDeviceType.Phone;
            }
        });
    }

    @Override
    public void setUserOverride(UserSetDeviceType characteristics) {
        // The choice is written inside onValue, so it is stored only when the storage Eventual
        // delivers its value. Anything other than Phone, null included, is stored as Tablet.
        mDeviceCharacteristicsStorage.onValue(deviceCharacteristicsStorage -> {
            if (characteristics == UserSetDeviceType.Phone) {
                deviceCharacteristicsStorage.setUserSetDeviceType(UserDeviceTypeSelectionStorage.StoredDeviceType.Phone);
            } else {
                deviceCharacteristicsStorage.setUserSetDeviceType(UserDeviceTypeSelectionStorage.StoredDeviceType.Tablet);
            }
        });
    }

    @Override
    public void clearUserOverride() {
        // Unselected makes resolveDeviceType fall through to hardware detection again.
        mDeviceCharacteristicsStorage.onValue(deviceCharacteristicsStorage -> deviceCharacteristicsStorage.setUserSetDeviceType(UserDeviceTypeSelectionStorage.StoredDeviceType.Unselected));
    }

    @Override
    public void reportDeviceTypeToTracking() {
        // The detector is queried directly, so a stored user choice does not stop the report, and
        // the early return depends only on the two hardware results.
        HardwareDeviceDetector.DetectionResult phoneDetectionResult = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Phone);
        HardwareDeviceDetector.DetectionResult tabletDetectionResult = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Tablet);
        if (phoneDetectionResult.areWeCertain() || tabletDetectionResult.areWeCertain()) {
            return; // no need to report this event if we detected the device type with certainty
        }
        // The details are the five descriptor fields under their map keys, followed by the names
        // of both detection results.
        TrackingService.Data data = new TrackingService.Data(TrackingType.Event, "device_type");
        HardwareDeviceDescriptor.forThisDevice().toMap().forEach(data::addDetail);

        data.addDetail("detection_phone_result", phoneDetectionResult.name());
        data.addDetail("detection_tablet_result", tabletDetectionResult.name());

        // resolveDeviceType is not waited on; if its Eventual holds no value yet, the report
        // records "unknown" instead.
        Eventual<ResolvedDeviceType> resolvedDeviceType = resolveDeviceType();
        if (resolvedDeviceType.hasValue()) {
            data.addDetail("resolved_device_type", resolvedDeviceType.get().name());
        } else {
            data.addDetail("resolved_device_type", "unknown");
        }

        // TrackingService is looked up at call time through SDKServices, since acquireDependencies
        // resolves nothing.
        SDKServices.get(TrackingService.class)
                .submitData(data);
    }

    @Override
    public void acquireDependencies(ServiceResolver<SDKServices.Service> serviceResolver) {

    }
}
