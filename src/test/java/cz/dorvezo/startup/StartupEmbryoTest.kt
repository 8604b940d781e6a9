/*
 * Robolectric tests for the startup sequence of the Embryo application and for its startup error
 * screen. The application is created lazily, on the first getApplication call, through a test
 * AppComponentFactory that first writes or removes the component-factory meta-data. This is why
 * metaDataComponentFactory must be set before that call. The test Factory supplies registrars
 * whose LoggingService instances and a StateRecorder append to one shared events list, so the
 * tests can compare the exact order of lifecycle states and service callbacks. That list lives in
 * the companion object, and clearEvents empties it before each test.
 */
package cz.dorvezo.startup

import android.app.AppComponentFactory
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.widget.TextView
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.gui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Robolectric creates the application (Embryo) from the manifest when the test first asks for it; the manifest
 * that the test gives Robolectric has an AppComponentFactory that first names, in the installed application's
 * meta-data, the component factory the test wants (or none).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/startup/StartupTestManifest.xml")
class StartupEmbryoTest {

    /**
     * The events list is static, so without this it would carry entries over from earlier tests.
     */
    @Before
    fun clearEvents() = events.clear()

    @Test
    fun embryoClimbsThroughTheStatesStartingServicesLevelByLevel() {
        // Merely creating the application makes it climb on its own to UIReady and no further.
        val embryo = startEmbryo(Factory::class.java.name)
        assertEquals(listOf("Created", "start persistent", "PersistentServicesStarted", "UIReady"), events)

        // Registered while the app is below Ready, so it runs only once Ready is reached, as the
        // last expected event.
        embryo.lifecycle.whenReady { events += "when ready" }
        // The events are checked right after this call, which shows that the upgrade to Ready
        // completes inside it.
        embryo.requireLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(embryo, Embryo::class.java))
        // the subclass registrar's persistent binding replaced its parent's, and each service hears the
        // start of the runtime services, its own level's included
        assertEquals(listOf("Created", "start persistent", "PersistentServicesStarted", "UIReady",
            "SDKLoaded", "start init", "InitServicesStarted", "SDKReady", "Provisioned", "start runtime",
            "RuntimeServicesStarted", "persistent: runtime services", "init: runtime services",
            "runtime: runtime services", "Ready", "when ready"), events)
        assertEquals(StartupLifecycle.State.Ready, embryo.lifecycle.currentState)
    }

    @Test
    fun missingComponentFactoryEndsInStartupExceptionHandler() {
        // With the meta-data removed, startup fails, and the cause carries the missing-key
        // message.
        val error = assertThrows(StartupException::class.java) { startEmbryo(null) }
        assertEquals("Meta-Data \"cz.dorvezo.component_factory\" not found in AndroidManifest.xml", error.cause!!.message)
        // the process is crashed on the main thread...
        assertSame(error, assertThrows(StartupException::class.java) { shadowOf(Looper.getMainLooper()).idle() })
        // ...after starting the error screen with the exception
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(StartupExceptionHandler::class.java.name, intent.component!!.className)
        assertEquals("Failed to load component factory", intent.getStringExtra("startup_exception_title"))
        // The error screen is also told the embryo state in which loading failed.
        assertEquals("Morula", intent.getStringExtra("startup_embryo_state"))
    }

    @Test
    fun startupErrorScreenShowsTheException() {
        val embryo = startEmbryo(Factory::class.java.name)
        // onStartupException throws the exception it is given, in addition to starting the error
        // screen.
        assertThrows(StartupException::class.java) {
            StartupExceptionHandler.onStartupException(embryo, StartupException("Cannot start"), "During test")
        }
        assertThrows(StartupException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
        val intent = shadowOf(embryo).nextStartedActivity
        // The error screen is built from the intent the handler started, so it shows exactly the
        // extras it received.
        val activity = Robolectric.buildActivity(StartupExceptionHandler::class.java, intent).setup().get()
        assertEquals("Cannot start", activity.findViewById<TextView>(R.id.startup_error_activity_title)!!.text.toString())
        // The state line reads UIReady, the state the embryo reaches by itself once created.
        assertEquals("Embryo state: UIReady\nDuring test",
            activity.findViewById<TextView>(R.id.startup_error_embryo_state)!!.text.toString())
    }

    /**
     * Only the first call creates the application through the factory, so later changes to the
     * meta-data in the same test have no effect.
     */
    private fun startEmbryo(componentFactory: String?): Embryo {
        metaDataComponentFactory = componentFactory
        return RuntimeEnvironment.getApplication() as Embryo
    }

    /**
     * Named in the test manifest, so Robolectric uses it to instantiate the application; it edits
     * the installed package's meta-data just before delegating.
     */
    class MetaDataSettingAppComponentFactory : AppComponentFactory() {
        override fun instantiateApplication(cl: ClassLoader, className: String): Application {
            val metaData = shadowOf(RuntimeEnvironment.systemContext.packageManager)
                .getInternalMutablePackageInfo("com.vphone.android").applicationInfo!!.metaData
            // When no factory is wanted the key is removed, so startup takes the missing-meta-data
            // path.
            if (metaDataComponentFactory == null) metaData.remove(StartupBlastocyst.COMPONENT_FACTORY_META_DATA)
            else metaData.putString(StartupBlastocyst.COMPONENT_FACTORY_META_DATA, metaDataComponentFactory)
            return super.instantiateApplication(cl, className)
        }
    }

    /**
     * Three marker interfaces, one per runtime level; the annotation tells ApplicationServices at
     * which level a service registered under it is started.
     */
    @ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
    interface PersistentService : ApplicationServices.Service

    @ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
    interface InitService : ApplicationServices.Service

    @ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
    interface RuntimeService : ApplicationServices.Service

    /**
     * Implements all three level interfaces, so a single class can be registered at any level and
     * logs under the name it is given.
     */
    class LoggingService(private val name: String) : ApplicationServices.ServiceImpl(),
        PersistentService, InitService, RuntimeService {
        override fun onServiceStarted() {
            events += "start $name"
        }

        override fun onRuntimeServicesStarted(resolver: ServiceResolver<ApplicationServices.Service>) {
            events += "$name: runtime services"
        }
    }

    open class ParentRegistrar : ServiceRegistrar {
        override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
            serviceBundle.invoke(PersistentService::class) { LoggingService("parent's persistent") }
            serviceBundle.invoke(InitService::class) { LoggingService("init") }
            serviceBundle.invoke(RuntimeService::class) { LoggingService("runtime") }
        }
    }

    /**
     * Registers PersistentService a second time after the parent has; the expected events show
     * "start persistent" but not the parent's name, so the later registration replaces the earlier
     * one.
     */
    class SubclassRegistrar : ParentRegistrar() {
        override fun registerServices(context: Context, serviceBundle: ServiceRegistrar.ServiceBundle) {
            super.registerServices(context, serviceBundle)
            with(serviceBundle) { invoke(PersistentService::class) { LoggingService("persistent") } }
        }
    }

    /**
     * Appends one event named after each lifecycle state as it is reached.
     */
    class StateRecorder : DefaultStartupLifecycleObserver {
        override fun onCreated(context: Context) { events += "Created" }
        override fun onPersistentServicesStarted(context: Context) { events += "PersistentServicesStarted" }
        override fun onUIReady(context: Context) { events += "UIReady" }
        override fun onSDKLoaded(context: Context) { events += "SDKLoaded" }
        override fun onInitServicesStarted(context: Context) { events += "InitServicesStarted" }
        override fun onSDKReady(context: Context) { events += "SDKReady" }
        override fun onProvisioned(context: Context) { events += "Provisioned" }
        override fun onRuntimeServicesStarted(context: Context) { events += "RuntimeServicesStarted" }
        override fun onReady(context: Context) { events += "Ready" }
    }

    /**
     * The class whose name the tests place in the meta-data; it supplies the subclass registrar
     * and the StateRecorder.
     */
    class Factory : ComponentFactory {
        override val serviceRegistrar = SubclassRegistrar()
        override val observerRegistrar = object : ObserverRegistrar {
            override fun registerStartupObserver(observerBundle: ObserverRegistrar.ObserverBundle) =
                observerBundle.add(StateRecorder())
        }
    }

    /**
     * Static, because the framework creates the factory and its services without any reference to
     * the test instance.
     */
    companion object {
        val events = mutableListOf<String>()
        var metaDataComponentFactory: String? = null
    }
}
