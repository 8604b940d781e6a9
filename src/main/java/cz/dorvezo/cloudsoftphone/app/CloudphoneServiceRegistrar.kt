/*
 * Binds ten app service interfaces to Cloudphone implementations, on top of the services the GUI
 * softphone registrar provides. registerServices first lets the superclass fill the bundle. It
 * then pairs each interface's KClass with a lambda that constructs the matching implementation.
 */
package cz.dorvezo.cloudsoftphone.app

import android.content.Context
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.cloudsoftphone.browser.CloudphoneUrlCommandServiceImpl
import cz.dorvezo.cloudsoftphone.deeplink.CloudphoneActivityRouterServiceImpl
import cz.dorvezo.cloudsoftphone.deeplink.CloudphoneDeeplinkDispatcherServiceImpl
import cz.dorvezo.cloudsoftphone.deeplink.CloudphoneDeeplinkServiceImpl
import cz.dorvezo.cloudsoftphone.lifecycle.CloudphoneResetServiceImpl
import cz.dorvezo.cloudsoftphone.provisioning.CloudphoneProvisioningServiceImpl
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenServiceImpl
import cz.dorvezo.cloudsoftphone.providers.ProvidersInfoServiceCloudphoneImpl
import cz.dorvezo.cloudsoftphone.push.CloudphoneNotificationsChannelsServiceImpl
import cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentServiceImpl
import cz.dorvezo.deeplink.ActivityRouterService
import cz.dorvezo.deeplink.DeeplinkDispatcherService
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.providers.ProvidersInfoService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.softphone.app.GuiSoftphoneServiceRegistrar
import cz.dorvezo.startup.ServiceRegistrar
import cz.dorvezo.wizard.WizardFragmentService

/**
 * The class is declared open, so a subclass can extend registerServices in the same way this class
 * extends its parent.
 */
open class CloudphoneServiceRegistrar : GuiSoftphoneServiceRegistrar() {
    override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
        // Calling super first puts the base softphone bindings into the bundle before the
        // Cloudphone bindings below.
        super.registerServices(context, serviceBundle)

        // Inside with, each invoke call resolves against serviceBundle and takes a service
        // interface class plus a constructing lambda.
        with(serviceBundle) {
            // This interface and its implementation both come from the Cloudphone provisioning
            // package. The other nine interfaces come from shared packages and are given
            // Cloudphone-specific implementations.
            invoke(InitialScreenService::class) { InitialScreenServiceImpl() }
            invoke(ProvisioningService::class) { CloudphoneProvisioningServiceImpl() }
            invoke(ResetService::class) { CloudphoneResetServiceImpl() }
            invoke(DeeplinkService::class) { CloudphoneDeeplinkServiceImpl() }
            invoke(ProvidersInfoService::class) { ProvidersInfoServiceCloudphoneImpl() }
            invoke(NotificationsChannelsService::class) { CloudphoneNotificationsChannelsServiceImpl() }
            invoke(WizardFragmentService::class) { CloudphoneWizardFragmentServiceImpl() }
            invoke(DeeplinkDispatcherService::class) { CloudphoneDeeplinkDispatcherServiceImpl() }
            invoke(UrlCommandService::class) { CloudphoneUrlCommandServiceImpl() }
            invoke(ActivityRouterService::class) { CloudphoneActivityRouterServiceImpl() }
        }
    }
}
