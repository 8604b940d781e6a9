package cz.dorvezo.cloudsoftphone.provisioning;

import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * Gives the configuration of the first screen a new user sees: the login screen or web registration.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface InitialScreenService extends ApplicationServices.Service {
    /**
     * WebRegistrationActivity reads the registration page address from this. The service belongs
     * to the Init runtime level.
     */
    InitialScreen getInitialScreen();
}
