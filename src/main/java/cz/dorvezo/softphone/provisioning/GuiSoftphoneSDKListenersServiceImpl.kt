/*
 * Exposes one Listeners registry as the SDK listeners service. register adds a listener to it and
 * hands back its Disposable, and invokeEvent passes that same registry to the given function.
 */
package cz.dorvezo.softphone.provisioning

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.ApplicationServices

class GuiSoftphoneSDKListenersServiceImpl : ApplicationServices.ServiceImpl(), SDKListenersService {

    override val listeners = Listeners()

    override fun register(listener: Listeners.Any): Disposable = listeners.register(listener)

    override fun invokeEvent(event: (Listeners) -> Unit) = event(listeners)
}
