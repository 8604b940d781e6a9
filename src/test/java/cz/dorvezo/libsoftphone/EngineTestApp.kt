package cz.dorvezo.libsoftphone

import android.Manifest
import android.app.AppComponentFactory
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.GuiSoftphoneObserverRegistrar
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
 * Starts the app (Embryo from EngineTestManifest.xml) to Ready with the app's SDK listeners service and
 * observer registrar, provisioned with two SIP accounts.
 */
object EngineTestApp {
    const val PROVISIONING = """<provisioning>
        <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account>
        <account id="home"><title>Home</title><username>alice2</username><host>sip.example.org</host></account>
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
        override val observerRegistrar = GuiSoftphoneObserverRegistrar()
    }

    fun start(): Embryo {
        val embryo = RuntimeEnvironment.getApplication() as Embryo
        shadowOf(embryo).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the engine keeps the process elevated during calls: binding the app's phone-call service gets it, as on a device
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        shadowOf(embryo).setComponentNameAndServiceForBindService(ComponentName(embryo, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
        embryo.requireLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(embryo, Embryo::class.java))
        return embryo
    }

    fun register(listener: Listeners.Any) = Embryo.getService(SDKListenersService::class.java).register(listener)

    /** lets the engine do what it posted: the remote side's answers */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
