/*
 * Describes a device by five build identity strings and compares descriptors, so that known device
 * entries can be matched against the running device. forThisDevice fills a Builder from
 * android.os.Build. build returns an anonymous implementation whose null fields act as wildcards
 * in isSupersetOf and are skipped by getNumberOfMatchingFields. toBundle and toMap export the same
 * five values under the same lower-case keys.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public interface HardwareDeviceDescriptor {
    /**
     * Get the hardware characteristics of the device.
     *
     * @return a descriptor of the device hardware.
     */
    static HardwareDeviceDescriptor forThisDevice() {
        return new Builder()
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setBrand(Build.BRAND)
                .setDevice(Build.DEVICE)
                .setProduct(Build.PRODUCT)
                .build();
    }

    String getManufacturer();

    String getModel();

    String getBrand();

    String getDevice();

    String getProduct();

    boolean isSupersetOf(HardwareDeviceDescriptor other);

    int getNumberOfMatchingFields(HardwareDeviceDescriptor other);

    Bundle toBundle();

    Map<String, String> toMap();

    class Builder {
        private String mManufacturer;
        private String mModel;
        private String mBrand;
        private String mDevice;
        private String mProduct;

        public Builder setManufacturer(String manufacturer) {
            this.mManufacturer = manufacturer;
            return this;
        }

        public Builder setModel(String model) {
            this.mModel = model;
            return this;
        }

        public Builder setBrand(String brand) {
            this.mBrand = brand;
            return this;
        }

        public Builder setDevice(String device) {
            this.mDevice = device;
            return this;
        }

        public Builder setProduct(String product) {
            this.mProduct = product;
            return this;
        }

        /**
         * Build a new HardwareDeviceDescriptor object.
         *
         * @return a new HardwareDeviceDescriptor object.
         */
        public HardwareDeviceDescriptor build() {
            // The anonymous class reads the builder's fields rather than copies of them, so
            // calling a setter on the same builder after build changes what this descriptor
            // returns.
            return new HardwareDeviceDescriptor() {
                @Override
                public String getManufacturer() {
                    return mManufacturer;
                }

                @Override
                public String getModel() {
                    return mModel;
                }

                @Override
                public String getBrand() {
                    return mBrand;
                }

                @Override
                public String getDevice() {
                    return mDevice;
                }

                @Override
                public String getProduct() {
                    return mProduct;
                }

                @Override
                public boolean isSupersetOf(HardwareDeviceDescriptor other) {
                    // Each non-null field must equal the other's field, ignoring case. A null
                    // field here matches anything, while a non-null field fails against a null in
                    // other because equalsIgnoreCase(null) is false. For example, a descriptor
                    // with manufacturer "abc" and every other field null is a superset of any
                    // descriptor whose manufacturer is "ABC".
                    if (mManufacturer != null && !mManufacturer.equalsIgnoreCase(other.getManufacturer())) {
                        return false;
                    }
                    if (mModel != null && !mModel.equalsIgnoreCase(other.getModel())) {
                        return false;
                    }
                    if (mBrand != null && !mBrand.equalsIgnoreCase(other.getBrand())) {
                        return false;
                    }
                    if (mDevice != null && !mDevice.equalsIgnoreCase(other.getDevice())) {
                        return false;
                    }
                    return mProduct == null || mProduct.equalsIgnoreCase(other.getProduct());
                }

                @Override
                public int getNumberOfMatchingFields(HardwareDeviceDescriptor other) {
                    // Counts the fields that are non-null here and equal ignoring case; null
                    // fields add nothing, so the result ranges from 0 to 5. A descriptor with only
                    // manufacturer and model set that is a superset of other scores exactly 2,
                    // which lets more specific entries outrank looser ones.
                    int matches = 0;
                    if (mManufacturer != null && mManufacturer.equalsIgnoreCase(other.getManufacturer())) {
                        matches++;
                    }
                    if (mModel != null && mModel.equalsIgnoreCase(other.getModel())) {
                        matches++;
                    }
                    if (mBrand != null && mBrand.equalsIgnoreCase(other.getBrand())) {
                        matches++;
                    }
                    if (mDevice != null && mDevice.equalsIgnoreCase(other.getDevice())) {
                        matches++;
                    }
                    if (mProduct != null && mProduct.equalsIgnoreCase(other.getProduct())) {
                        matches++;
                    }
                    return matches;
                }

                @Override
                public Bundle toBundle() {
                    // Uses the same keys as toMap; putString accepts null, so unset fields are
                    // stored as null entries.
                    Bundle bundle = new Bundle();
                    bundle.putString("manufacturer", getManufacturer());
                    bundle.putString("model", getModel());
                    bundle.putString("brand", getBrand());
                    bundle.putString("device", getDevice());
                    bundle.putString("product", getProduct());
                    return bundle;
                }

                @Override
                public Map<String, String> toMap() {
                    // HashMap permits null values, so all five keys are present even when a field
                    // is null.
                    Map<String, String> map = new HashMap<>();
                    map.put("manufacturer", getManufacturer());
                    map.put("model", getModel());
                    map.put("brand", getBrand());
                    map.put("device", getDevice());
                    map.put("product", getProduct());
                    return map;
                }
            };
        }
    }

}
