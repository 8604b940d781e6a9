package cz.dorvezo.deeplink

import android.content.Intent
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Use this to show an activity using an existing route.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface ActivityRouterService : ApplicationServices.Service {
    /**
     * Sealed, so a `when` over routes can be exhaustive without `else`. A new route then fails to
     * compile until every router handles it.
     */
    sealed interface Route {
        object Home : Route
        object Splash : Route
        object WelcomeWizard : Route
        object Initial : Route
    }

    fun intentFor(route: Route): Intent
}
