/*
 * Returns a new CommonNotificationServiceImpl on every call, so it serves as a no-argument factory
 * function.
 */
package cz.dorvezo.softphone.app

import cz.dorvezo.softphone.notification.impl.CommonNotificationServiceImpl

internal object GuiSoftphoneServiceRegistrarRegisterServicesCommonNotificationServiceClosure : () -> CommonNotificationServiceImpl {
    override fun invoke(): CommonNotificationServiceImpl = CommonNotificationServiceImpl()
}
