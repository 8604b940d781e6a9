/*
 * Immutable record of one network interface as native code sees it: name, transport, underlying
 * transport, network handle, address and prefix mask. Native code reads it through the getters
 * marked @JNI. The nested Builder gathers the same six values one setter at a time, and build then
 * hands them all to the constructor in one call.
 */
package cz.dorvezo.ali.net;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

import java.net.InetAddress;
import java.util.Objects;

public class InterfaceInfo {

    private final @NonNull String mName;
    private final @NonNull NativeTransport mTransport;
    private final @NonNull NativeTransport mUnderlyingTransport;
    private final long mNetworkHandle;
    private final @NonNull InetAddress mAddress;
    private final short mMask;

    /**
     * Only name and address are checked for null here, so building with either one unset throws
     * NullPointerException with the given message.
     */
    public InterfaceInfo(@NonNull String name, @NonNull NativeTransport transport,  @NonNull NativeTransport underlyingTransport, long networkHandle, @NonNull InetAddress address, short mask) {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(address, "address must not be null");

        mName = name;
        mTransport = transport;
        mUnderlyingTransport = underlyingTransport;
        mNetworkHandle = networkHandle;
        mAddress = address;
        mMask = mask;
    }

    @JNI
    public @NonNull String getName() {
        return mName;
    }

    @JNI
    public @NonNull NativeTransport getTransport() {
        return mTransport;
    }

    @JNI
    public @NonNull NativeTransport getUnderlyingTransport() { return mUnderlyingTransport; }

    public long getNetworkHandle() {
        return mNetworkHandle;
    }

    @JNI
    public @NonNull InetAddress getAddress() {
        return mAddress;
    }

    @JNI
    public short getMask() {
        return mMask;
    }

    @JNI
    @Override
    public String toString() {
        return "InterfaceInfo{" +
                "name='" + mName + '\'' +
                ", transport=" + mTransport +
                ", underlyingTransport=" + mUnderlyingTransport +
                ", networkHandle=" + mNetworkHandle +
                ", address=" + mAddress +
                ", mask=" + mMask +
                '}';
    }

    /**
     * Each setter returns this for chaining. Fields that are never set keep Java defaults, so an
     * unset handle or mask reaches the instance as 0, while an unset name or address makes build
     * fail.
     */
    public static class Builder {

        private String mName;
        private NativeTransport mTransport;
        private NativeTransport mUnderlyingTransport;
        private long mNetworkHandle;
        private InetAddress mAddress;
        private short mMask;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setTransport(NativeTransport transport) {
            mTransport = transport;
            return this;
        }

        public Builder setUnderlyingTransport(NativeTransport underlyingTransport) {
            mUnderlyingTransport = underlyingTransport;
            return this;
        }

        public Builder setNetworkHandle(long networkHandle) {
            mNetworkHandle = networkHandle;
            return this;
        }

        public Builder setAddress(InetAddress address) {
            mAddress = address;
            return this;
        }

        public Builder setMask(short mask) {
            mMask = mask;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new instance from the current field values,
         * so later setter calls do not change instances already built.
         */
        public InterfaceInfo build() {
            return new InterfaceInfo(mName, mTransport, mUnderlyingTransport, mNetworkHandle, mAddress, mMask);
        }
    }

}
