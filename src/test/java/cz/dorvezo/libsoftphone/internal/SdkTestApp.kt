package cz.dorvezo.libsoftphone.internal

import android.app.AppComponentFactory
import android.app.Application
import android.content.Context
import cz.dorvezo.ali.sm.LifecyclingServiceManager
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.network.NetworkService
import cz.dorvezo.network.NetworkServiceImpl
import cz.dorvezo.notification.GuiNotificationService
import cz.dorvezo.notification.LocationNotificationService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.GuiSoftphoneObserverRegistrar
import cz.dorvezo.softphone.provisioning.GuiSoftphoneSDKListenersServiceImpl
import cz.dorvezo.startup.ComponentFactory
import cz.dorvezo.startup.ServiceRegistrar
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The engine tests' application (EngineTestApp) with the app's services around the SDK's Android services:
 * the network service and the location notification, as app.GuiServiceRegistrar binds them.
 */
object SdkTestApp {
    /**
     * Forgets what an earlier test's application left in the process (Robolectric keeps static state): the SDK's
     * services and the singletons of the process elevation.
     */
    fun newProcess() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        (field(SDKServices::class.java, "sRunning").get(null) as AtomicBoolean).set(false)
        val services = SDKServices.getLifecyclingServiceManagerUnsafe()
        (field(LifecyclingServiceManager::class.java, "mInstances").get(services) as MutableMap<*, *>).clear()
        field(LifecyclingServiceManager::class.java, "mState").set(services, LifecyclingServiceManager.State.Initialized)
        field(ElevationStateManager::class.java, "sInstance").set(null, null)
        field(PrivilegedManager::class.java, "sPrivilegedManager").set(null, null)
    }

    class Factory : ComponentFactory {
        override val serviceRegistrar = object : ServiceRegistrar {
            override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
                serviceBundle.add(SDKListenersService::class.java) { GuiSoftphoneSDKListenersServiceImpl() }
                serviceBundle.add(ProvisioningService::class.java) { EngineTestApp.Provisioning() }
                serviceBundle.invoke(NetworkService::class) { NetworkServiceImpl() }
                serviceBundle.invoke(LocationNotificationService::class) { GuiNotificationService() }
            }
        }
        override val observerRegistrar = GuiSoftphoneObserverRegistrar()
    }

    class MetaDataSettingAppComponentFactory : AppComponentFactory() {
        override fun instantiateApplication(cl: ClassLoader, className: String): Application {
            shadowOf(RuntimeEnvironment.systemContext.packageManager).getInternalMutablePackageInfo("com.vphone.android")
                .applicationInfo.metaData.putString("cz.dorvezo.component_factory", Factory::class.java.name)
            return super.instantiateApplication(cl, className)
        }
    }
}
