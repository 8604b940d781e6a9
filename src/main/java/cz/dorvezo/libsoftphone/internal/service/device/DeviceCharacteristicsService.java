package cz.dorvezo.libsoftphone.internal.service.device;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.support.SDKServices;

public interface DeviceCharacteristicsService extends SDKServices.Service {

    /**
     * Resolves device type for the current device.
     * This is done by checking the user set device type and detecting if this is a tablet or phone.
     * If user set device type is not found, we will use the detected device type instead.
     */
    Eventual<ResolvedDeviceType> resolveDeviceType();

    void setUserOverride(UserSetDeviceType characteristics);

    void clearUserOverride();

    void reportDeviceTypeToTracking();

    enum ResolvedDeviceType {
        Phone,
        Tablet,
        ProbablyPhone,
        ProbablyTablet;

        /**
         * Only the two definite constants count as certain; the Probably variants return false.
         */
        public boolean areWeCertain() {
            return this == Phone || this == Tablet;
        }
    }

    enum UserSetDeviceType {
        Phone,
        Tablet;

        /**
         * Drops the certainty: ProbablyPhone becomes Phone and ProbablyTablet becomes Tablet. A
         * constant added to ResolvedDeviceType without a case here reaches the default and throws.
         * A null argument throws NullPointerException from the switch itself.
         */
        public static UserSetDeviceType fromResolvedDeviceType(ResolvedDeviceType resolvedType) {
            switch (resolvedType) {
                case Phone:
                case ProbablyPhone:
                    return Phone;
                case Tablet:
                case ProbablyTablet:
                    return Tablet;
                default:
                    throw new IllegalArgumentException("Unknown device type: " + resolvedType);
            }
        }
    }
}
