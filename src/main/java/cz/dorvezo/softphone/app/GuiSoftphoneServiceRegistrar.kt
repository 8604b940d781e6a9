/*
 * Adds the softphone GUI's service implementations to a service bundle, on top of those registered
 * by GuiServiceRegistrar. Each registration pairs a service type with a lambda that builds its
 * implementation, so construction is left to the bundle rather than done here. The superclass
 * registrations run first, then the softphone ones in a fixed sequence. One notification object is
 * shared by two service types, and the native call log provider is registered only when its device
 * check passes.
 */
package cz.dorvezo.softphone.app

import android.content.Context
import cz.dorvezo.app.GuiServiceRegistrar
import cz.dorvezo.deeplink.ActivityRouterService
import cz.dorvezo.deeplink.DeeplinkDispatcherService
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.GuiSoftphoneActivityRouterServiceImpl
import cz.dorvezo.deeplink.GuiSoftphoneDeeplinkDispatcherServiceImpl
import cz.dorvezo.font.FontService
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.push.PushService
import cz.dorvezo.softphone.call.GuiCallHandler
import cz.dorvezo.softphone.call.NativeCallLogProvider
import cz.dorvezo.softphone.call.TogetherStateService
import cz.dorvezo.softphone.call.TogetherStateServiceImpl
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService
import cz.dorvezo.softphone.deeplink.DeeplinkServiceImpl
import cz.dorvezo.softphone.font.FontServiceImpl
import cz.dorvezo.softphone.lifecycle.ResetServiceImpl
import cz.dorvezo.softphone.message.handler.MessageHandler
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.softphone.notification.channel.impl.ChannelManagerImpl
import cz.dorvezo.softphone.overlay.InCallOverlayService
import cz.dorvezo.softphone.overlay.InCallOverlayServiceImpl
import cz.dorvezo.softphone.provisioning.GuiSoftphoneProvisioningServiceImpl
import cz.dorvezo.softphone.provisioning.GuiSoftphoneSDKListenersServiceImpl
import cz.dorvezo.softphone.provisioning.PreferenceKeyServiceImpl
import cz.dorvezo.softphone.push.GuiSoftphoneNotificationsChannelsServiceImpl
import cz.dorvezo.softphone.push.GuiSoftphonePushServiceImpl
import cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl
import cz.dorvezo.softphone.util.RecordingPlayer
import cz.dorvezo.startup.ServiceRegistrar
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.wizard.GuiSoftphoneWizardFragmentServiceImpl
import cz.dorvezo.wizard.WizardFragmentService

/**
 * Left open so a subclass can override registerServices and add or replace registrations, calling
 * this version through super.
 */
open class GuiSoftphoneServiceRegistrar : GuiServiceRegistrar() {

    /**
     * The context is captured by the ChannelManager factory lambda and is also used directly for
     * the call log availability check.
     */
    override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
        // Runs before the softphone registrations, so the parent's entries are in the bundle
        // before this method adds its own.
        super.registerServices(context, serviceBundle)

        serviceBundle.invoke(PushService::class) { GuiSoftphonePushServiceImpl() }
        serviceBundle.invoke(SDKListenersService::class) { GuiSoftphoneSDKListenersServiceImpl() }
        serviceBundle.invoke(PreferenceKeyService::class) { PreferenceKeyServiceImpl() }
        // Built through the create() factory of PhoneAccountServiceImpl rather than a constructor.
        serviceBundle.invoke(PhoneAccountService::class) { PhoneAccountServiceImpl.create() }
        serviceBundle.invoke(ActivityRouterService::class) { GuiSoftphoneActivityRouterServiceImpl() }
        serviceBundle.invoke(ChannelManager::class) { ChannelManagerImpl(context) }
        // Both notification services are backed by one lazily created instance
        val commonNotificationService by lazy(GuiSoftphoneServiceRegistrarRegisterServicesCommonNotificationServiceClosure)
        // Both lambdas here read the property, so whichever is invoked first triggers creation and
        // the other receives the same object.
        serviceBundle.invoke(SoftphoneNotificationService::class) { commonNotificationService }
        serviceBundle.invoke(ChimeNotificationService::class) { commonNotificationService }
        serviceBundle.invoke(NotificationsChannelsService::class) { GuiSoftphoneNotificationsChannelsServiceImpl() }
        serviceBundle.invoke(GuiCallHandler::class) { GuiCallHandler() }
        serviceBundle.invoke(MessageHandler::class) { MessageHandler() }
        serviceBundle.invoke(InCallOverlayService::class) { InCallOverlayServiceImpl() }
        serviceBundle.invoke(RecordingPlayer::class) { RecordingPlayer() }
        serviceBundle.invoke(TogetherStateService::class) { TogetherStateServiceImpl() }
        // Checked once, at registration time; when it returns false, this method adds no
        // NativeCallLogProvider entry.
        if (NativeCallLogProvider.isAvailable(context)) {
            serviceBundle.invoke(NativeCallLogProvider::class) { NativeCallLogProvider() }
        }
        serviceBundle.invoke(WizardFragmentService::class) { GuiSoftphoneWizardFragmentServiceImpl() }
        serviceBundle.invoke(DeeplinkDispatcherService::class) { GuiSoftphoneDeeplinkDispatcherServiceImpl() }
        serviceBundle.invoke(FontService::class) { FontServiceImpl() }
        serviceBundle.invoke(DeeplinkService::class) { DeeplinkServiceImpl() }
        serviceBundle.invoke(ResetService::class) { ResetServiceImpl() }
        serviceBundle.invoke(ProvisioningService::class) { GuiSoftphoneProvisioningServiceImpl() }
    }
}
