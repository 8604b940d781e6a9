/*
 * Registers the GUI-side implementations of nine application services with the startup service
 * bundle. Each one is keyed by the class that callers look it up by and paired with a factory
 * lambda. The bundle receives lambdas rather than instances, so the bundle decides when each
 * factory runs. The class is open, so a subclass can override registerServices.
 */
package cz.dorvezo.app

import android.content.Context
import cz.dorvezo.adc.DebugBroadcastNativeBridge
import cz.dorvezo.adc.SendSipLogToADCService
import cz.dorvezo.appinterface.GuiAppInterfaceService
import cz.dorvezo.appinterface.GuiAppInterfaceServiceImpl
import cz.dorvezo.browser.GuiUrlCommandServiceImpl
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.content.CallActionSheetService
import cz.dorvezo.content.CallActionSheetServiceImpl
import cz.dorvezo.lifecycle.ComponentCallbacksService
import cz.dorvezo.lifecycle.ComponentCallbacksServiceImpl
import cz.dorvezo.network.NetworkService
import cz.dorvezo.network.NetworkServiceImpl
import cz.dorvezo.notification.GuiNotificationService
import cz.dorvezo.notification.LocationNotificationService
import cz.dorvezo.providers.ProvidersInfoService
import cz.dorvezo.providers.ProvidersInfoServiceGuiImpl
import cz.dorvezo.startup.ServiceRegistrar

open class GuiServiceRegistrar : ServiceRegistrar {

    /**
     * context is accepted to satisfy ServiceRegistrar but is not used by these registrations.
     */
    override fun registerServices(
        context: Context,
        serviceBundle: ServiceRegistrar.ServiceBundle
    ) {
        serviceBundle.invoke(CallActionSheetService::class) { CallActionSheetServiceImpl() }
        serviceBundle.invoke(ComponentCallbacksService::class) { ComponentCallbacksServiceImpl() }
        serviceBundle.invoke(UrlCommandService::class) { GuiUrlCommandServiceImpl() }
        // SendSipLogToADCService and DebugBroadcastNativeBridge are keyed by their own concrete
        // class, so lookups must use those classes rather than an interface.
        serviceBundle.invoke(SendSipLogToADCService::class) { SendSipLogToADCService() }
        serviceBundle.invoke(DebugBroadcastNativeBridge::class) { DebugBroadcastNativeBridge() }
        serviceBundle.invoke(NetworkService::class) { NetworkServiceImpl() }
        serviceBundle.invoke(ProvidersInfoService::class) { ProvidersInfoServiceGuiImpl() }
        // The location notification key is backed by the general GUI notification implementation.
        serviceBundle.invoke(LocationNotificationService::class) { GuiNotificationService() }
        serviceBundle.invoke(GuiAppInterfaceService::class) { GuiAppInterfaceServiceImpl() }
    }
}
