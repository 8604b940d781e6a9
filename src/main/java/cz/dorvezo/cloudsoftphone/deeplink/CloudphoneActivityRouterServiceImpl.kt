package cz.dorvezo.cloudsoftphone.deeplink

import android.content.Intent
import android.text.TextUtils
import cz.dorvezo.cloudsoftphone.LoginActivity
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService
import cz.dorvezo.cloudsoftphone.registration.WebRegistrationActivity
import cz.dorvezo.deeplink.ActivityRouterService
import cz.dorvezo.deeplink.GuiSoftphoneActivityRouterServiceImpl
import cz.dorvezo.startup.Embryo

/**
 * The initial screen of Cloud Softphone is where a new user gets provisioned: web registration
 * when the build has its address, else the login screen.
 */
class CloudphoneActivityRouterServiceImpl : GuiSoftphoneActivityRouterServiceImpl() {

    override fun intentFor(route: ActivityRouterService.Route): Intent {
        // Only the initial route differs; every other route is the superclass's.
        if (route != ActivityRouterService.Route.Initial) {
            return super.intentFor(route)
        }
        val initialScreen = Embryo.getService<InitialScreenService>().initialScreen
        // An empty web registration address means the login screen.
        return if (TextUtils.isEmpty(initialScreen.webRegistrationUrl)) Intent(this, LoginActivity::class.java)
        else Intent(this, WebRegistrationActivity::class.java)
    }
}
