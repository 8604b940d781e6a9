package cz.dorvezo.softphone.app;

import android.os.Bundle;

import cz.dorvezo.app.Activity;
import cz.dorvezo.deeplink.ActivityRouterService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;

/**
 * The launcher's activity: it sends an app that is not provisioned yet to its initial screen and a
 * provisioned one to the welcome wizard, which goes on home once it is done.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActivityRouterService router = getService(ActivityRouterService.class);
        startActivity(router.intentFor(getService(ProvisioningService.class).isProvisioned()
                ? ActivityRouterService.Route.WelcomeWizard.INSTANCE
                : ActivityRouterService.Route.Initial.INSTANCE));
        finish();
    }
}
