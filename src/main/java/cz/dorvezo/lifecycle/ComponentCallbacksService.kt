package cz.dorvezo.lifecycle

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Hears the application's component callbacks (configuration change, low memory, trim memory)
 * from the start of the app on.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface ComponentCallbacksService : ApplicationServices.Service
