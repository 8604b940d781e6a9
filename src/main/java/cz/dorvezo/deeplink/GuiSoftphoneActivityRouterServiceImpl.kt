/*
 * Maps each route to an explicit Intent for an activity, using the service itself as the Context.
 */
package cz.dorvezo.deeplink

import android.content.Context
import android.content.Intent
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.app.SplashActivity
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.wizard.WelcomeWizardActivity

open class GuiSoftphoneActivityRouterServiceImpl :
    ApplicationServices.ServiceImpl(),
    ActivityRouterService {

    override fun intentFor(route: ActivityRouterService.Route): Intent {
        return when (route) {
            // Initial and WelcomeWizard both open WelcomeWizardActivity; the when has no else, so
            // adding a Route case forces a new branch here.
            ActivityRouterService.Route.Initial -> Intent(this, WelcomeWizardActivity::class.java)
            ActivityRouterService.Route.Home -> Intent(this, HomeActivity::class.java)
            ActivityRouterService.Route.WelcomeWizard -> Intent(this, WelcomeWizardActivity::class.java)
            ActivityRouterService.Route.Splash -> Intent(this, SplashActivity::class.java)
        }
    }

}
