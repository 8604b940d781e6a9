package cz.dorvezo.cloudsoftphone.lifecycle;

import cz.dorvezo.ali.JNI;

public class CloudphoneResetServiceNative {

    @JNI
    public static native void requestReset();

    @JNI
    public static native void resetIfRequested();

}
