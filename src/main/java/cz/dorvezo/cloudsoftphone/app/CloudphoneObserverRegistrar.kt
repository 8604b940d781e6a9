/*
 * Extends the GUI softphone's observer registration with one startup observer that manages the
 * Cloudphone context. After the SDK loads, the observer creates an initial context. Before
 * provisioning, it requires the provisioning XML and builds the full context from it. After
 * runtime services start, it schedules teardown of the initial context on the main thread.
 */
package cz.dorvezo.cloudsoftphone.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.softphone.app.GuiSoftphoneObserverRegistrar
import cz.dorvezo.startup.DefaultStartupLifecycleObserver
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.ObserverRegistrar
import cz.dorvezo.startup.StartupException

open class CloudphoneObserverRegistrar : GuiSoftphoneObserverRegistrar() {

    override fun registerStartupObserver(observerBundle: ObserverRegistrar.ObserverBundle) {
        super.registerStartupObserver(observerBundle)

        // This observer is added after the superclass has registered its own observers.
        observerBundle.add(CloudphoneStartupObserver())
    }

    private class CloudphoneStartupObserver : DefaultStartupLifecycleObserver {

        @Throws(StartupException::class)
        override fun onBeforeProvisioned(context: Context) {
            val provisioningXml = Embryo.getService<ProvisioningService>().getProvisioningXml()
            // Without provisioning XML, startup is aborted with a StartupException and no context
            // is created.
            if (provisioningXml == null) {
                throw StartupException("Cannot start application without provisioning")
            }
            // Build the whole context from the provisioning XML before anything is provisioned
            CloudphoneContext.createContext(provisioningXml)
        }

        override fun onAfterSDKLoaded(context: Context) {
            CloudphoneContext.createInitialContext()
        }

        override fun onAfterRuntimeServicesStarted(context: Context) {
            // The teardown is posted to the main looper with a 1000 ms delay. It therefore runs on
            // the main thread about a second later, not inside this callback.
            Handler(Looper.getMainLooper()).postDelayed({ CloudphoneContext.teardownInitialContext() }, 1000)
        }
    }
}
