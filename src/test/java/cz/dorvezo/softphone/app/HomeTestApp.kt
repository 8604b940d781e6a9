package cz.dorvezo.softphone.app

import android.Manifest
import android.app.AppComponentFactory
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import cz.dorvezo.ali.Xml
import cz.dorvezo.cloudsoftphone.app.CloudphoneObserverRegistrar
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.provisioning.GuiSoftphoneProvisioningServiceImpl
import cz.dorvezo.softphone.provisioning.GuiSoftphoneSDKListenersServiceImpl
import cz.dorvezo.startup.ComponentFactory
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.ServiceRegistrar
import cz.dorvezo.startup.StartupLifecycle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (Embryo from HomeTestManifest.xml) to Ready through the cloud app's observer registrar, whose
 * context takes the provisioning's settings: the tabs quick dial and keypad (messages too, but no account may
 * send them), opened at the keypad; two SIP accounts.
 * Until the cloud start (CloudphoneComponentFactory) is in the build, the home screen is opened directly.
 */
object HomeTestApp {
    const val PROVISIONING = """<provisioning>
        <tabOrder>quickdial,messages,keypad</tabOrder>
        <initialTab>keypad</initialTab>
        <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host><allowMessage>0</allowMessage></account>
        <account id="home"><title>Home</title><username>alice2</username><host>sip.example.org</host><allowMessage>0</allowMessage></account>
    </provisioning>"""

    class Provisioning : GuiSoftphoneProvisioningServiceImpl() {
        override fun getProvisioningXml(): Xml = Xml.parse(PROVISIONING.byteInputStream())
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
                serviceBundle.add(ProvisioningService::class.java) { Provisioning() }
            }
        }
        override val observerRegistrar = CloudphoneObserverRegistrar()
    }

    fun start() {
        val embryo = RuntimeEnvironment.getApplication() as Embryo
        shadowOf(embryo).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // binding the SDK's phone-call service during calls gets it, as on a device
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        shadowOf(embryo).setComponentNameAndServiceForBindService(ComponentName(embryo, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
        embryo.requireLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(embryo, Embryo::class.java))
        idle()
    }

    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }

    fun register(listener: Listeners.Any) = Embryo.getService(SDKListenersService::class.java).register(listener)

    /** lets the engine and the screens do what they posted */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
