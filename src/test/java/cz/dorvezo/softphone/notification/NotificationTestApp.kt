package cz.dorvezo.softphone.notification

import android.app.AppComponentFactory
import android.app.Application
import android.content.Context
import cz.dorvezo.browser.GuiUrlCommandServiceImpl
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.cloudsoftphone.push.CloudphoneNotificationsChannelsServiceImpl
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.push.PushService
import cz.dorvezo.softphone.app.GuiSoftphoneObserverRegistrar
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.softphone.notification.channel.impl.ChannelManagerImpl
import cz.dorvezo.softphone.notification.impl.CommonNotificationServiceImpl
import cz.dorvezo.softphone.provisioning.GuiSoftphoneSDKListenersServiceImpl
import cz.dorvezo.softphone.push.GuiSoftphonePushServiceImpl
import cz.dorvezo.startup.ComponentFactory
import cz.dorvezo.startup.ServiceRegistrar
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app (Embryo from NotificationTestManifest.xml) with the SDK, the provisioning of EngineTestApp, the push
 * service, the notification channels and the notification service, as GuiSoftphoneServiceRegistrar binds them.
 */
object NotificationTestApp {
    /** stands for the app's context that the provisioned start makes (not in the build yet) */
    class AppContext : SoftphoneGuiContext() {
        init {
            setInstance(this)
        }
    }

    class MetaDataSettingAppComponentFactory : AppComponentFactory() {
        override fun instantiateApplication(cl: ClassLoader, className: String): Application {
            shadowOf(RuntimeEnvironment.systemContext.packageManager).getInternalMutablePackageInfo("com.vphone.android")
                .applicationInfo.metaData.putString("cz.dorvezo.component_factory", Factory::class.java.name)
            return super.instantiateApplication(cl, className)
        }
    }

    class Factory : ComponentFactory {
        override val serviceRegistrar = object : ServiceRegistrar {
            override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
                serviceBundle.add(SDKListenersService::class.java) { GuiSoftphoneSDKListenersServiceImpl() }
                serviceBundle.add(ProvisioningService::class.java) { EngineTestApp.Provisioning() }
                serviceBundle.add(PushService::class.java) { GuiSoftphonePushServiceImpl() }
                serviceBundle.add(ChannelManager::class.java) { ChannelManagerImpl(context) }
                serviceBundle.add(NotificationsChannelsService::class.java) { CloudphoneNotificationsChannelsServiceImpl() }
                serviceBundle.add(UrlCommandService::class.java) { GuiUrlCommandServiceImpl() }
                serviceBundle.add(SoftphoneNotificationService::class.java) { CommonNotificationServiceImpl() }
            }
        }
        override val observerRegistrar = GuiSoftphoneObserverRegistrar()
    }
}
