package cz.dorvezo.softphone.chime

import android.Manifest
import android.app.AppComponentFactory
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import cz.dorvezo.ali.Xml
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.GuiSoftphoneObserverRegistrar
import cz.dorvezo.softphone.chime.fragment.ChimeFragment
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import cz.dorvezo.startup.ApplicationServices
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
 * Starts the app (Embryo from ChimeTestManifest.xml) to Ready, provisioned with a SIP account of the
 * cloud user alice, with Chime conferencing on a management host of this machine's names.
 */
object ChimeTestApp {
    const val PROVISIONING = """<account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account>"""
    const val HOST = "acme-get-together.biz"

    class Provisioning : GuiSoftphoneProvisioningServiceImpl() {
        override fun getProvisioningXml(): Xml = Xml.parse(PROVISIONING.byteInputStream())
    }

    /** stands for the app's context that the provisioned start makes (not in the build yet) */
    class AppContext : SoftphoneGuiContext() {
        init {
            setInstance(this)
        }
    }

    /** stands for CommonNotificationServiceImpl (not in the build yet): keeps the chat notifications shown */
    class ChimeNotifications : ApplicationServices.ServiceImpl(), ChimeNotificationService {
        val shown = mutableListOf<ChimeChatMessage>()

        override fun showChimeChatMessageNotification(
            unreadMessageList: List<ChimeChatMessage>,
            chatName: String,
            notificationType: NotificationEmitter.Type
        ) {
            shown.clear()
            shown.addAll(unreadMessageList)
        }

        override fun cancelAllChimeMessageNotifications() = shown.clear()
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
                serviceBundle.add(ChimeNotificationService::class.java) { ChimeNotifications() }
            }
        }
        override val observerRegistrar = GuiSoftphoneObserverRegistrar()
    }

    /** The home screen's stand-in: a plain activity showing the conferencing tab. */
    class HostActivity : AppCompatActivity() {
        val tab = ChimeFragment()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
            supportFragmentManager.beginTransaction().add(CONTAINER, tab).commitNow()
            tab.onSelected()
        }
    }

    private const val CONTAINER = 0x7f7f0001

    fun start(): Embryo {
        val embryo = RuntimeEnvironment.getApplication() as Embryo
        shadowOf(embryo).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        embryo.requireLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(embryo, Embryo::class.java))
        AppContext()
        SoftphoneGuiContext.instance().conferencingManagementHost.set(HOST)
        SoftphoneGuiContext.instance().conferencingRegion.set("eu-central-1")
        idle()
        return embryo
    }

    fun host(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get().also { idle() }

    /** lets the backend answer and the main thread catch up */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
