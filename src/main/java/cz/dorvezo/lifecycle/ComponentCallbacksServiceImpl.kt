/*
 * Logs each component callback it gets at info level, except low memory, which is a warning. Each
 * override first calls the base implementation, so its handling of the callback still runs before
 * the log line.
 */
package cz.dorvezo.lifecycle

import android.content.res.Configuration
import cz.dorvezo.ali.Log
import cz.dorvezo.startup.ApplicationServices

/**
 * Logs the component callbacks that the service manager hands its services.
 */
class ComponentCallbacksServiceImpl : ApplicationServices.ServiceImpl(), ComponentCallbacksService {

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LOG.info("Configuration changed: %s", newConfig)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        LOG.warning("Low memory")
    }

    /**
     * The level is logged as the plain number that onTrimMemory receives.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        LOG.info("Trim memory, level %d", level)
    }

    companion object {
        private val LOG = Log(ComponentCallbacksServiceImpl::class.java)
    }
}
