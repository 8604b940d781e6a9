package cz.dorvezo.cloudsoftphone.provisioning;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.cloudsoftphone.InitialScreen;

public class InitialScreenServiceNative {

    @JNI
    public static native void propagateInitialScreenStrings(InitialScreen initialScreen);

}
