/*
 * Dispatches resolved deeplinks into the GUI. Phone numbers are sent to HomeActivity as a router
 * intent, URL commands go to UrlCommandService, and provisioning links open the welcome wizard and
 * are handed to the GUI context. Every handler except cloud accounts first tries to raise the
 * startup lifecycle to Ready and stops if that fails. The one exception is provisioning, which
 * opens the wizard before that check.
 */
package cz.dorvezo.deeplink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupException;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class GuiSoftphoneDeeplinkDispatcherServiceImpl extends ApplicationServices.ServiceImpl implements DeeplinkDispatcherService {
    private static final Log LOG = new Log(GuiSoftphoneDeeplinkDispatcherServiceImpl.class);

    /**
     * Set in acquireDependencies; onCommand relies on it, so this field is null until dependencies
     * are acquired.
     */
    protected UrlCommandService mUrlCommandService;

    @Override
    public void acquireDependencies(ServiceResolver<ApplicationServices.Service> serviceResolver) {
        super.acquireDependencies(serviceResolver);
        mUrlCommandService = serviceResolver.getService(UrlCommandService.class);
    }

    @Override
    public void onPhoneNumber(Context context, TelecomNumber phone, DialAction call) {
        // If the app cannot reach the Ready state, the number is dropped silently apart from the
        // logged warning.
        if (!tryUpgradeStartupLifecycleToReady()) {
            return;
        }
        // The action string doubles as the extra key. The Parcelable array holds the phone number
        // first and the dial action second.
        Intent intent = new Intent(context, HomeActivity.class)
                .setAction(Routes.ROUTER_ACTION_PHONE)
                .putExtra(Routes.ROUTER_ACTION_PHONE, new Parcelable[] {phone, call});
        context.startActivity(intent);
    }

    @Override
    public void onCommand(Context context, UrlCommandService.URLCommand command) {
        if (!tryUpgradeStartupLifecycleToReady()) {
            return;
        }
        mUrlCommandService.tryHandleCommand(context, command);
    }

    @Override
    public void onCloudAccount(Context context, CloudAccount cloudAccount) {
    }

    @Override
    public void onProvisioning(Context context, Uri provisioningLink, boolean interactive) {
        // The wizard is started through AndroidUtil.getContext() rather than the passed context,
        // before the lifecycle check, so it opens even when the upgrade fails.
        Intent intent = new Intent(context, WelcomeWizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        AndroidUtil.getContext().startActivity(intent);
        if (!tryUpgradeStartupLifecycleToReady()) {
            return;
        }
        SoftphoneGuiContext.instance().processUrl(provisioningLink.toString(), interactive);
    }

    /**
     * Turns a StartupException into a false return plus a warning, so callers only need to test a
     * boolean. The ComponentName built from this service identifies the requester.
     */
    protected boolean tryUpgradeStartupLifecycleToReady() {
        try {
            Embryo.getStartupHandler().tryLifecycleUpgrade(
                    StartupLifecycle.State.Ready,
                    new ComponentName(this, getClass()) );
            return true;
        } catch (StartupException ex) {
            LOG.warning("Failed to start the app %s", ex);
            return false;
        }
    }

    /**
     * Same pattern as the Ready upgrade, but targets the SDKReady state.
     */
    protected boolean tryUpgradeStartupLifecycleToSDKReady() {
        try {
            Embryo.getStartupHandler().tryLifecycleUpgrade(
                    StartupLifecycle.State.SDKReady,
                    new ComponentName(this, getClass()) );
            return true;
        } catch (StartupException ex) {
            LOG.warning("Failed to start the app %s", ex);
            return false;
        }
    }
}
