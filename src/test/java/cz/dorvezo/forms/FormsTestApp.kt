package cz.dorvezo.forms

import android.app.Activity
import android.app.AppComponentFactory
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.dorvezo.content.GuiContext
import cz.dorvezo.font.FontService
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.providers.ProvidersInfoService
import cz.dorvezo.cloudsoftphone.providers.ProvidersInfoServiceCloudphoneImpl
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.font.FontServiceImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ComponentFactory
import cz.dorvezo.startup.ServiceRegistrar
import cz.dorvezo.telecom.PhoneAccountService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app (FormsTestManifest.xml) started to Ready with the engine tests' services and the settings' services.
 */
object FormsTestApp {
    /** stands for the app's context that the provisioned cloud start makes (not in the build yet) */
    class AppContext : SoftphoneGuiContext() {
        init {
            setInstance(this)
        }
    }

    /** the device of the tests has no calling accounts to manage (the app's PhoneAccountServiceImpl isn't in the build yet) */
    class NoCallingAccounts : ApplicationServices.ServiceImpl(), PhoneAccountService {
        override fun changePhoneAccountMode(targetAccountMode: PhoneAccountService.PhoneAccountMode) = Unit
        override fun shouldUseSystemCallUI() = false
        override fun trySync() = Unit
    }

    class Factory : ComponentFactory {
        private val engine = EngineTestApp.Factory()
        override val serviceRegistrar = object : ServiceRegistrar {
            override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
                engine.serviceRegistrar.registerServices(context, serviceBundle)
                serviceBundle.add(FontService::class.java) { FontServiceImpl() }
                serviceBundle.add(ProvidersInfoService::class.java) { ProvidersInfoServiceCloudphoneImpl() }
                serviceBundle.add(PhoneAccountService::class.java) { NoCallingAccounts() }
            }
        }
        override val observerRegistrar = engine.observerRegistrar
    }

    /** names this test's component factory in the application's meta-data, in place of the cloud one */
    class MetaDataSettingAppComponentFactory : AppComponentFactory() {
        override fun instantiateApplication(cl: ClassLoader, className: String): Application {
            shadowOf(RuntimeEnvironment.systemContext.packageManager).getInternalMutablePackageInfo("com.vphone.android")
                .applicationInfo.metaData.putString("cz.dorvezo.component_factory", Factory::class.java.name)
            return super.instantiateApplication(cl, className)
        }
    }

    fun start() {
        EngineTestApp.start()
        if (GuiContext.peekInstance() == null) {
            AppContext()
        }
        EngineTestApp.idle()
    }

    /** opens the screen the intent names, as the system would */
    fun open(intent: Intent): ActivityController<out Activity> {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().also { EngineTestApp.idle() }
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { EngineTestApp.idle() }

    /** taps the view that shows the text, or the nearest of its parents that takes taps */
    fun Activity.tap(text: String) = window.decorView.tap(text)

    fun View.tap(text: String) {
        val view = find(this) { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("No view shows \"$text\"")
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        EngineTestApp.idle()
    }

    /** lets background work end and the main thread take its results, until [done] */
    fun await(done: () -> Boolean) {
        repeat(100) {
            EngineTestApp.idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out")
    }

    fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view) && view.isShown) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                find(view.getChildAt(i), test)?.let { return it }
            }
        }
        return null
    }
}
