/*
 * Serves the InitialScreen by building one on demand through the Lazy wrapper, which defers the
 * work until getInitialScreen is first called. Building creates an empty InitialScreen and passes
 * it to the native bridge to fill in its strings. The SDK-started hook only delegates to its
 * superclass.
 */
package cz.dorvezo.cloudsoftphone.provisioning;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.startup.ApplicationServices;

public class InitialScreenServiceImpl extends ApplicationServices.ServiceImpl implements InitialScreenService {

    private static final Log LOG = new Log(InitialScreenServiceImpl.class);

    private final Lazy<InitialScreen> mInitialScreen;

    public InitialScreenServiceImpl() {
        mInitialScreen = Lazy.of(this::loadInitialScreen);
    }

    @Override
    protected void onSDKServicesStarted(ServiceResolver<SDKServices.Service> services) {
        super.onSDKServicesStarted(services);
    }

    @Override
    public InitialScreen getInitialScreen() {
        return mInitialScreen.get();
    }

    private InitialScreen loadInitialScreen() {
        // The object is created empty on the Java side, and the native call fills it in place
        // before it is returned.
        InitialScreen initialScreen = new InitialScreen();
        InitialScreenServiceNative.propagateInitialScreenStrings(initialScreen);
        return initialScreen;
    }
}
