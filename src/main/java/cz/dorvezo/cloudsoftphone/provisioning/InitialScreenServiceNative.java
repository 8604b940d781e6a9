/*
 * A single JNI-marked static method that hands a caller-supplied InitialScreen unchanged to
 * NativeBridge.propagateInitialScreenStrings.
 */
package cz.dorvezo.cloudsoftphone.provisioning;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.libsoftphone.NativeBridge;

public class InitialScreenServiceNative {

    @JNI
    public static void propagateInitialScreenStrings(InitialScreen initialScreen) {
        NativeBridge.propagateInitialScreenStrings(initialScreen);
    }

}
