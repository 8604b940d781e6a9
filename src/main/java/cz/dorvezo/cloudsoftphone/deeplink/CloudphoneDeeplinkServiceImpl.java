/*
 * Switches Android alias components on and off when runtime services start. Media and dial aliases
 * follow the current settings and are recomputed on every settings change. Provisioning aliases
 * are enabled at start and reversed just before a reset terminates the app. Both listener
 * registrations are passed to disposeWhenStopped, which ties them to the service's lifetime.
 */
package cz.dorvezo.cloudsoftphone.deeplink;

import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.deeplink.DeeplinkServiceImpl;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.util.Util;

/**
 * Cloudphone specialized service implementation
 */
public class CloudphoneDeeplinkServiceImpl extends DeeplinkServiceImpl {

    @Override
    protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> services) {
        setAliases();
        disposeWhenStopped(
                services.getService(SDKListenersService.class)
                        .register((Listeners.OnSettingsChanged) () -> this.setAliases()));
        disposeWhenStopped(
                services.getService(ResetService.class)
                        .addOnBeforeTerminateListener(this::disableProvisioningAliases)
        );
        // This runs after setAliases, so DialAlias is forced on at start even with no enabled
        // accounts, until the next settings change recomputes it.
        enableProvisioningAliases();
    }

    /**
     * Tells Android which alias components are to be used.
     */
    private void setAliases() {
        Util.enableComponent("cz.dorvezo.softphone.message.MediaAlias", MessageUtil.isMediaMessagingSupported());
        // DialAlias is enabled only when at least one account is enabled. An empty index array
        // disables it.
        boolean hasAccounts = Instance.Registration.getEnabledAccountIndexes().length > 0;
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", hasAccounts);
    }

    private void enableProvisioningAliases() {
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", true);
        Util.enableComponent("cz.dorvezo.cloudsoftphone.UrlCommandAlias", true);
        Util.enableComponent("cz.dorvezo.cloudsoftphone.ContentAlias", false);
    }

    /**
     * The exact reverse of enableProvisioningAliases, run by the reset service before it
     * terminates the app.
     */
    private void disableProvisioningAliases() {
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", false);
        Util.enableComponent("cz.dorvezo.cloudsoftphone.UrlCommandAlias", false);
        Util.enableComponent("cz.dorvezo.cloudsoftphone.ContentAlias", true);
    }
}
