/*
 * Runs the app under Robolectric through AppStart against a local ProvisioningServer. It checks
 * each route to a provisioned app: a typed login, a csc: link, a provlink file, a scanned QR code,
 * and a reset to another account. Most tests share one ending. waitForWizardAndPassIt waits for
 * the welcome wizard, passWizard clicks through its pages granting each permission, and
 * assertProvisionedAndHome checks the stored file, the provisioning code, both accounts and the
 * wizard mark. JUnit builds a new instance per test, so each test gets its own server, which is
 * stopped after it.
 */
package cz.dorvezo.cloudsoftphone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Size
import android.view.SurfaceView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.mlkit.common.internal.MlKitInitProvider
import cz.dorvezo.ali.Xml
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.cloudsoftphone.AppStart.follow
import cz.dorvezo.cloudsoftphone.AppStart.idleUntil
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.qrcode.QRCodeActivity
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Each way a new user gets the app provisioned, from the app's start: the login screen, a csc: link
 * and a QR code; then the welcome wizard and the home screen. A provisioned app starts at home.
 */
@RunWith(RobolectricTestRunner::class)
class CloudStartTest {
    /**
     * On a free loopback port; logins counts only this test's requests.
     */
    private val server = ProvisioningServer()

    @After
    fun stopServer() = server.close()

    @Test
    fun newUserLogsInAndGoesThroughTheWizardHome() {
        // With no stored provisioning, the app ends on the login screen.
        val login = AppStart.start(server) as LoginActivity
        logIn(login, "demo", "alice", "secret")
        assertProvisionedAndHome("demo", "alice")
        // The typed password is kept in the default account's XML as cloud_password.
        assertEquals("secret", Instance.Registration.getDefaultAccount().xml.getChildValue("cloud_password"))
    }

    @Test
    fun loginWithAFieldLeftEmpty() {
        val login = AppStart.start(server) as LoginActivity
        // The server's public ID accepts any user name only when no password is posted, so passing
        // here shows that the empty field is left out of the form rather than sent empty.
        logIn(login, "public", "bob", "")
        assertProvisionedAndHome("public", "bob")
    }

    @Test
    fun failedLoginsShowWhyAndTheDownloadLog() {
        val login = AppStart.start(server) as LoginActivity
        // An empty form stops at the cloud ID check.
        login.findViewById<Button>(R.id.login_button).performClick()
        assertEquals(login.getString(R.string.login_cloud_id_missing), login.findViewById<EditText>(R.id.login_cloud_id).error)
        login.findViewById<EditText>(R.id.login_cloud_id).setText("demo")
        login.findViewById<EditText>(R.id.login_password).setText("secret")
        login.findViewById<Button>(R.id.login_button).performClick()
        // With an ID and a password but no user name, the user name error shows, and demo is not
        // reported as an invalid cloud ID.
        assertEquals(login.getString(R.string.login_username_missing), login.findViewById<EditText>(R.id.login_username).error)
        assertNotEquals(login.getString(R.string.login_cloud_id_invalid), login.findViewById<EditText>(R.id.login_cloud_id).error)

        // The server answers 401 to demo with a wrong password; logIn does not wait for the wizard
        // for the password wrong.
        logIn(login, "demo", "alice", "wrong")
        // The login's reply arrives through the main looper, so the test idles until the error
        // text appears.
        idleUntil { login.findViewById<TextView>(R.id.login_error).text.isNotEmpty() }
        assertEquals("Login failed: Unauthorized", login.findViewById<TextView>(R.id.login_error).text.toString())
        // After a failed login nothing is started and no provisioning file is written.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").exists())
        login.findViewById<Button>(R.id.login_show_log).performClick()
        idleUntil { latestDialogText()?.contains("HTTP 401 Unauthorized") == true }
    }

    @Test
    fun cloudAccountLinkProvisions() {
        AppStart.start(server)
        // The link carries user alice, password secret and cloud ID demo, the values checked at
        // the end.
        AppStart.launch(Intent(Intent.ACTION_VIEW, Uri.parse("csc:alice:secret@demo")))
        // the login screen logs in with the link's account
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // turned while it logs in, it does not log in again
        AppStart.recreate(AppStart.launch(login))
        waitForWizardAndPassIt()
        assertProvisionedAndHome("demo", "alice")
        assertEquals(1, server.logins)
    }

    @Test
    fun provisioningLinkOfANewAppEndsAtTheLogin() {
        // A new app given a provlink stays unprovisioned: follow ends on the login and no file is
        // written.
        AppStart.launch(Intent(Intent.ACTION_VIEW, Uri.parse(server.link)))
        val login = follow() as LoginActivity
        assertFalse(File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").exists())
        // the login provisions the app then
        CloudphoneContext.instance().provisioningUrl.set(server.url)
        logIn(login, "demo", "alice", "secret")
        assertProvisionedAndHome("demo", "alice")
    }

    @Test
    fun provisioningLinkProvisionsTheAppAgain() {
        // Starts from a provisioned app at home with one account, alice's.
        provisionedAppStartsAtHome()
        AppStart.launch(Intent(Intent.ACTION_VIEW, Uri.parse(server.link)))
        follow()
        // The link's file is loaded in the background, so the test waits until the default account
        // is carol's from that file.
        idleUntil { Instance.Registration.getDefaultAccount()?.xml?.getChildValue("username") == "carol" }
        // The new provisioning replaces the old one: one account remains, not two.
        assertEquals(1, Instance.Registration.getAccountCount())
        // stored for the next start
        val stored = Xml.load(File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml"))!!
        assertEquals("office", stored.getChildren().single { it.name == "account" }.getAttribute("id"))
    }

    @Test
    fun scannedQrCodeProvisions() {
        // The camera must exist before the app starts.
        addBackCamera()
        val login = AppStart.start(server) as LoginActivity
        // scan asks the system for the camera first; denied, the user stays on the login
        answerCameraRequest(login, PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(login.isFinishing)
        // allowed, the scanner opens
        answerCameraRequest(login, PackageManager.PERMISSION_GRANTED)
        val scanIntent = shadowOf(app).nextStartedActivity
        assertEquals(QRCodeActivity::class.java.name, scanIntent.component?.className)
        val scan = AppStart.launch(scanIntent) as QRCodeActivity
        // the back camera opens for the scanner's preview (its frames need the surface a device's display gives)
        val camera = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single()
        // CameraX opens the camera in the background, so the test idles until its state reports
        // OPENING.
        idleUntil { camera.cameraState.value?.type == CameraState.Type.OPENING }
        val preview = scan.findViewById<PreviewView>(cz.dorvezo.gui.R.id.camera_preview)
        // The preview is shown through a SurfaceView as its first child.
        assertTrue(preview.isShown && preview.getChildAt(0) is SurfaceView)
        assertFalse(scan.isFinishing)
        // decoding a picture takes ML Kit's native detector; the code goes on as the scanner hands it
        scan.finisActivity(arrayListOf("csc:alice:secret@demo"))
        // Robolectric does not deliver results by itself, so the scanner's result is handed to the
        // login directly.
        shadowOf(login).receiveResult(scanIntent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        waitForWizardAndPassIt()
        assertProvisionedAndHome("demo", "alice")
    }

    /** A device with a back camera; ML Kit starts with the app as on a device. */
    private fun addBackCamera() {
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider")
        // The camera reports sensor orientation 90 and the FULL hardware level.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            // the HAL's formats: preview (implementation defined), YUV for analysis, JPEG (blob)
            val streams = StreamConfigurationMapBuilder.newBuilder()
            // Each of the three formats gets each of the three sizes: nine output configurations.
            for (format in listOf(0x22, ImageFormat.YUV_420_888, 0x21))
                for (size in listOf(Size(1280, 720), Size(640, 480), Size(320, 240))) streams.addOutputSize(format, size)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Taps scan, which asks the system for the camera, and answers as the user does. */
    private fun answerCameraRequest(login: LoginActivity, answer: Int) {
        login.findViewById<android.view.View>(R.id.login_scan).performClick()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.action)
        // Only the camera permission is asked for.
        val asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(Manifest.permission.CAMERA), asked.toList())
        // The grant is made before the reply, so it also holds when the app checks the permission
        // itself.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Replies as the system's dialog does: RESULT_OK with the names and their results in the
        // extras.
        shadowOf(login).receiveResult(ask, android.app.Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer)))
        AppStart.idle()
    }

    @Test
    fun provisionedAppStartsAtHome() {
        // A minimal provisioning: one account and no wizard steps.
        File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").writeText(
            """<provisioning><provCode>demo</provCode><account id="work"><username>alice</username></account></provisioning>""")
        File(app.getDir("data", Context.MODE_PRIVATE), "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, *PHONE)

        assertTrue(AppStart.start() is HomeActivity)
        // The stored provCode is loaded at start, and its one account is registered.
        assertEquals("demo", CloudphoneContext.instance().provCode.get())
        assertEquals(1, Instance.Registration.getAccountCount())
    }

    @Test
    fun linkOfAnotherAccountResetsTheAppAndLogsInWithIt() {
        provisionedAppStartsAtHome()
        AppStart.launch(Intent(Intent.ACTION_VIEW, Uri.parse("csc:bob@public")))
        // A link for a cloud ID other than the stored one leads to the reset screen, whose confirm
        // dialog is accepted.
        val reset = follow() as cz.dorvezo.forms.activity.ResetActivity
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.idle()
        // The reset finishes, deletes the provisioning file and clears the wizard mark.
        assertTrue(reset.isFinishing)
        assertFalse(File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").exists())
        assertFalse(WelcomeWizardActivity.isWizardDone(app))
        // the app starts again with the login of the link's account
        val restart = shadowOf(app).nextStartedActivity
            .getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        // The restart opens the login alias and carries the link's account, bob at public.
        assertEquals("cz.dorvezo.cloudsoftphone.LoginAlias", restart.component!!.className)
        assertEquals("bob@public", restart.getParcelableExtra<cz.dorvezo.deeplink.entity.CloudAccount>(
            "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT").toString())
    }

    private fun logIn(login: LoginActivity, cloudId: String, user: String, password: String) {
        login.findViewById<EditText>(R.id.login_cloud_id).setText(cloudId)
        login.findViewById<EditText>(R.id.login_username).setText(user)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        // A wrong password stops at the login, so no wizard is awaited.
        if (password != "wrong") waitForWizardAndPassIt()
    }

    private fun waitForWizardAndPassIt() {
        // The login completes in the background, so the test waits until it starts something.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        passWizard(follow() as WelcomeWizardActivity)
    }

    /** Grants each page's permission; the wizard ends at home. */
    private fun passWizard(wizard: WelcomeWizardActivity) {
        val pages = mutableListOf<String>()
        while (!wizard.isFinishing) {
            // The first visible text of each page is taken as its title.
            pages += AppStart.texts(wizard.findViewById(cz.dorvezo.gui.R.id.fragment_container)).first()
            wizard.findViewById<Button>(cz.dorvezo.gui.R.id.next).performClick()
            // Read after Next is clicked, which is when the page asks for its permission.
            val request = shadowOf(wizard).lastRequestedPermission
            // When the request went through the system's dialog, that intent is taken off and the
            // wizard's pending-request flag is cleared, as the dialog's reply would do, so the
            // next page may ask again.
            if (shadowOf(app).peekNextStartedActivity()?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                shadowOf(app).nextStartedActivity // the system's permission dialog answers:
                ReflectionHelpers.setField(wizard, "mHasCurrentPermissionsRequest", false)
            }
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // IntArray(n) is all zeros, and PERMISSION_GRANTED is 0, so every permission reads as
            // granted.
            wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size))
            AppStart.idle()
        }
        // Exactly two pages were shown, in this order.
        assertEquals(listOf("Microphone permission", "Phone"), pages)
    }

    private fun assertProvisionedAndHome(cloudId: String, user: String) {
        assertTrue(follow() is HomeActivity)
        val stored = Xml.load(File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml"))!!
        assertEquals(cloudId, stored.getChildValue("provCode"))
        assertEquals(cloudId, CloudphoneContext.instance().provCode.get())
        // Both accounts come from the server's provisioning.
        assertEquals(2, Instance.Registration.getAccountCount())
        assertEquals(user, Instance.Registration.getDefaultAccount().xml.getChildValue("cloud_username"))
        assertTrue(WelcomeWizardActivity.isWizardDone(app))
    }

    /**
     * The message of the latest AlertDialog, or null when none is shown or it has no message view.
     */
    private fun latestDialogText(): String? =
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private companion object {
        val PHONE = cz.dorvezo.util.Permissions.PHONE.permissionStrings
    }
}
