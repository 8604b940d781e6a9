/*
 * Checks startup and provisioning state before handing deep links to the base dispatcher. Each
 * handler first tries to raise startup to SDK-ready and drops the link if that fails. Phone
 * numbers and commands are ignored until the app is provisioned, and provisioning links send the
 * user to the initial route instead. Cloud-account links either start initial provisioning or
 * compare the incoming account with the stored one: any mismatch or unreadable state leads to
 * reset and re-provisioning, and a match opens HomeActivity. mInitialScreenService is filled in
 * onInitServicesStarted and is read only when a cloud account arrives on an unprovisioned app.
 */
package cz.dorvezo.cloudsoftphone.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService;
import cz.dorvezo.cloudsoftphone.registration.WebRegistrationActivity;
import cz.dorvezo.deeplink.ActivityRouterService;
import cz.dorvezo.deeplink.GuiSoftphoneDeeplinkDispatcherServiceImpl;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;

/**
 * Cloudphone specialization of {@link GuiSoftphoneDeeplinkDispatcherServiceImpl}
 */
public class CloudphoneDeeplinkDispatcherServiceImpl extends GuiSoftphoneDeeplinkDispatcherServiceImpl
{
    public static final Log LOG = new Log(CloudphoneDeeplinkDispatcherServiceImpl.class);

    /**
     * Null until onInitServicesStarted runs, so startInitialProvisioning depends on the init
     * services having started first.
     */
    protected InitialScreenService mInitialScreenService;

    @Override
    protected void onInitServicesStarted(ServiceResolver<ApplicationServices.Service> serviceResolver) {
        super.onInitServicesStarted(serviceResolver);

        mInitialScreenService = serviceResolver.getService(InitialScreenService.class);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onPhoneNumber(final Context context, final TelecomNumber telecomNumber, DialAction action) {

        // If startup cannot reach the SDK-ready stage, the link is dropped with no feedback to the
        // caller.
        if (!tryUpgradeStartupLifecycleToSDKReady()) return;

        if (!isProvisioned()) {  // can't dispatch deeplink until the app is provisioned
            return;
        }

        super.onPhoneNumber(context, telecomNumber, action);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCommand(Context context, UrlCommandService.URLCommand command) {

        if (!tryUpgradeStartupLifecycleToSDKReady()) return;

        if (!isProvisioned()) { // can't dispatch deeplink until the app is provisioned
            return;
        }

        super.onCommand(context, command);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onProvisioning(Context context, Uri provisioningLink, boolean secure) {

        if (!tryUpgradeStartupLifecycleToSDKReady()) return;

        if (!isProvisioned()) { // the app is provisioned with its cloud account first
            // The incoming provisioning link is discarded here, and only the initial route is
            // opened.
            context.startActivity(Embryo.getService(ActivityRouterService.class).intentFor(ActivityRouterService.Route.Initial.INSTANCE));
            return;
        }

        super.onProvisioning(context, provisioningLink, secure);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCloudAccount(Context context, CloudAccount account) {
        if (!tryUpgradeStartupLifecycleToSDKReady()) return;

        if (!isProvisioned()) {
            startInitialProvisioning(context, account);
            return;
        }

        // A further startup stage must be reached before the stored provisioning code and account
        // are read. If it fails, the link is dropped.
        if (!tryUpgradeStartupLifecycleToReady()) return;

        String provCode = getProvisioningCode();
        // A null code, returned when CloudphoneContext is not initialized, takes this same reset
        // path.
        if (TextUtils.isEmpty(provCode)) {
            LOG.warning("App is provisioned but there is no provider code, resetting app");
            startResetAndProvisioning(context, account);
            return;
        }

        // Case is ignored, so an incoming id "Abc" matches a stored code "abc", while any other
        // provider triggers a reset.
        if (!account.getFullCloudId().equalsIgnoreCase(provCode)) {
            startResetAndProvisioning(context, account);
            return;
        }

        AccountXml defAcc = Instance.Registration.getDefaultAccount();

        if (defAcc == null) {
            LOG.warning("Failed to load account xml, resetting app");
            startResetAndProvisioning(context, account);
            return;
        }

        CloudAccount provisioned;
        // The stored account is rebuilt from the provisioning code and the default account's
        // cloud_username and cloud_password. An IllegalArgumentException while doing so is treated
        // like a mismatch and leads to reset.
        try {
            Xml acc = defAcc.getXml();

            provisioned = new CloudAccount(provCode,
                    acc.getChildValue("cloud_username"),
                    acc.getChildValue("cloud_password"),
                    null);
        }
        catch (IllegalArgumentException e) {
            startResetAndProvisioning(context, account);
            return;
        }

        // Only an account equal to the stored one skips the reset and goes straight to
        // HomeActivity.
        if (!provisioned.equals(account)) {
            startResetAndProvisioning(context, account);
            return;
        }

        Intent startIntent = new Intent(context, HomeActivity.class);
        context.startActivity(startIntent);
    }

    /**
     * Provisions application with given cloud account.
     * Provisioning activity will automatically appear to the foreground.
     */
    protected void startInitialProvisioning(Context context, CloudAccount cloudAccount) {
        // A null or empty web registration URL picks the native LoginActivity, otherwise
        // WebRegistrationActivity. Both receive the account under the same action and extra key.
        if (TextUtils.isEmpty(mInitialScreenService.getInitialScreen().webRegistrationUrl)){
            LOG.info("Provisioning as " + cloudAccount.getAuthority());
            Intent intent =  new Intent(context, LoginActivity.class);
            intent.setAction("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT");
            intent.putExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT", cloudAccount);
            context.startActivity(intent);
        } else {
            LOG.info("Web provisioning as " + cloudAccount.getAuthority());
            Intent intent =  new Intent(context, WebRegistrationActivity.class);
            intent.setAction("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT");
            intent.putExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT", cloudAccount);
            context.startActivity(intent);
        }
    }

    protected void startResetAndProvisioning(Context context, CloudAccount cloudAccount) {
        LOG.info("Re-provisioning as " + cloudAccount.getAuthority());
        // The incoming account is placed in the ResetActivity contract, so it travels with the
        // reset flow.
        context.startActivity(ResetActivity.getResetFlowIntent(context, new ResetActivity.Contract(true, cloudAccount)));
    }

    // helper methods

    /**
     * @return true if provisioning service is provisioned
     */
    protected boolean isProvisioned() {
        // Readiness is checked before getService, so a provisioning service that is not ready yet
        // counts as not provisioned.
        if (!Embryo.getStartupHandler().getApplicationServices().isServiceReady(ProvisioningService.class))
            return false;

        return Embryo.getService(ProvisioningService.class).isProvisioned();
    }

    private String getProvisioningCode() {
        if (!CloudphoneContext.isInitialized()) {
            return null;
        }
        return CloudphoneContext.instance().provCode.get();
    }
}
