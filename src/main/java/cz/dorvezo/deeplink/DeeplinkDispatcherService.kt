/*
 * Declares the handlers a deep link is routed to: provisioning URIs with a secure flag, cloud
 * accounts, phone numbers with an optional dial action, and URL commands, each given a Context to
 * act in.
 */
package cz.dorvezo.deeplink

import android.content.Context
import android.net.Uri
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.deeplink.entity.CloudAccount
import cz.dorvezo.deeplink.entity.TelecomNumber
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface DeeplinkDispatcherService : ApplicationServices.Service {
    fun onProvisioning(context: Context, uri: Uri, secure: Boolean)
    fun onCloudAccount(context: Context, account: CloudAccount)
    fun onPhoneNumber(context: Context, number: TelecomNumber, dialAction: DialAction?)
    fun onCommand(context: Context, command: UrlCommandService.URLCommand)
}
