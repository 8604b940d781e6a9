/*
 * Checks that PhoneAccountService.trySync keeps the app's Telecom calling accounts in line with
 * the callIntegrationMode setting and the READ_PHONE_STATE permission. The telecom system feature
 * is set before the app starts. The test then changes the mode and the permission between calls to
 * trySync and reads the registered accounts from the TelecomManager shadow after each one. Every
 * sync is driven by hand, with no idling between steps.
 */
package cz.dorvezo.libsoftphone.internal

import android.Manifest
import android.content.pm.PackageManager
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.libsoftphone.telecom.ConnectionService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.startup.Embryo
import cz.dorvezo.telecom.PhoneAccountService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The app's calling account in Android's Telecom follows the call integration setting.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PhoneAccountTest {
    @Test
    fun theCallIntegrationModeRegistersTheMatchingCallingAccountOnceThePermissionIsGranted() {
        // a phone's Telecom, before the app starts
        ShadowApplicationPackageManager().setSystemFeature(PackageManager.FEATURE_TELECOM, true)
        AppStart.startProvisioned(AppStart.PROVISIONING)
        val settings = SoftphoneGuiContext.instance()
        val accounts = shadowOf(app.getSystemService(TelecomManager::class.java))
        val service = Embryo.getService(PhoneAccountService::class.java)

        // Denied first so that bestEffort is tried without the permission; the empty list expected
        // next shows that this sync registers nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        settings.callIntegrationMode.set("bestEffort")
        service.trySync() // without READ_PHONE_STATE
        assertEquals(emptyList<PhoneAccount>(), accounts.allPhoneAccounts)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        service.trySync()
        println("DBG service=${service.javaClass} mode=${settings.callIntegrationMode.get()} tel=${app.packageManager.hasSystemFeature(PackageManager.FEATURE_TELECOM)}")
        // single throws unless exactly one account is registered, so the granted sync must add
        // exactly one.
        val account = accounts.allPhoneAccounts.single()
        // The account's handle names the SDK's ConnectionService as its component.
        assertEquals(ConnectionService::class.java.name, account.accountHandle.componentName.className)
        // Compared with equals, so CAPABILITY_SELF_MANAGED must be the only capability bit set.
        assertEquals(PhoneAccount.CAPABILITY_SELF_MANAGED, account.capabilities)

        // Turning the mode off removes the account on the next sync, even though the permission
        // stays granted.
        settings.callIntegrationMode.set("off")
        service.trySync()
        assertEquals(emptyList<PhoneAccount>(), accounts.allPhoneAccounts)
    }
}
