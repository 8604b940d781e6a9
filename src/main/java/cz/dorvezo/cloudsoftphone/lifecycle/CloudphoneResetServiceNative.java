/*
 * Two static JNI-marked methods that each forward a reset call, unchanged, to the matching
 * NativeBridge method.
 */
package cz.dorvezo.cloudsoftphone.lifecycle;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.NativeBridge;

public class CloudphoneResetServiceNative {

    @JNI
    public static void requestReset() {
        NativeBridge.requestReset();
    }

    @JNI
    public static void resetIfRequested() {
        NativeBridge.resetIfRequested();
    }

}
