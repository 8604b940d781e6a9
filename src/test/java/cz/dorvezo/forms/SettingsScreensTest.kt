/*
 * Tests for the settings screens reached from home in a provisioned app. They tap items through
 * the Settings helpers, then read the values back from the preferences the engine and GUI context
 * use. Some tests go further: pushes delivered to a registered listener, permission requests and
 * their results passed back by hand, and a location alert activity switched by new intents.
 */
package cz.dorvezo.forms

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.Settings.open
import cz.dorvezo.forms.Settings.tap
import cz.dorvezo.forms.activity.LocationAlertActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings a provisioned app opens from home: the forms of the theme and the screens they open. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /**
     * Matches the exact text, and Settings.find only returns views that are shown.
     */
    private fun shows(view: View, text: String) = Settings.find(view) { it is TextView && it.text.toString() == text }

    @Test
    fun settingsOpenTheFormOfTheThemeWhosePreferencesTheEngineReads() {
        val settings = Settings.open()
        assertEquals("Settings", settings.title)
        val preferences = settings.open("Preferences")
        assertEquals("Preferences", preferences.get().title)

        preferences.get().tap("Keep awake")
        preferences.get().tap("SIP traffic logging")
        // "SIP traffic logging" opens a list dialog; choosing its first item leaves trafficLogging
        // true.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        AppStart.idle()
        // Both values are read only after the screen is paused.
        preferences.pause()
        assertEquals("keepAwake", GuiContext.instance().incomingCallsMode.get())
        assertTrue(Instance.preferences.trafficLogging.get())
    }

    @Test
    fun addOnsSendATestPushThatTheEngineDelivers() {
        val addons = Settings.open().open("Addons").get()
        val pushes = mutableListOf<Any>()
        // Collects every push the engine hands to the SDK listeners, so the count below shows
        // exactly one push per tap.
        Embryo.getService(SDKListenersService::class.java).register(Listeners.OnPushMessageArrived { pushes += it })
        assertNotNull(shows(addons.window.decorView, "Work"))
        addons.tap("Test now")
        assertEquals(1, pushes.size)
    }

    @Test
    fun contactSourcesAreStoredInTheirOrderAndOpenTheirForm() {
        val preferences = Settings.open().open("Preferences").get()
        // The checkbox sits in the row two levels above the label, so it is looked up from that
        // parent.
        fun check(source: String) =
            (shows(preferences.window.decorView, source)!!.parent.parent as View).findViewById<CheckBox>(cz.dorvezo.gui.R.id.draggable_enabled).performClick()
        check("Address book")
        // Idling after each check lets it take effect before the next one, and the stored value
        // keeps the order of the taps: "addressBook,google".
        AppStart.idle()
        check("Google")
        AppStart.idle()
        assertEquals("addressBook,google", Instance.preferences.Key<String>("contactSources").get())

        val source = preferences.open("Address book").get()
        assertEquals("Address book", source.title)
        assertNotNull(shows(source.window.decorView, "Contacts"))
    }

    @Test
    fun permissionsScreenAsksForAMissingPermissionAndShowsItGranted() {
        val screen = Settings.open().open("Permissions").get()
        // The second child of the camera row is its button, which reads "Grant" while the
        // permission is missing.
        val camera = (screen.findViewById<ViewGroup>(cz.dorvezo.gui.R.id.camera)).getChildAt(1) as Button
        assertEquals("Grant", camera.text.toString())
        camera.performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(AppStart.app).grantPermissions(Manifest.permission.CAMERA)
        // The grant and the result are both delivered by hand; afterwards the same button reads
        // "Granted".
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Granted", camera.text.toString())

        // from Android 12 on, bluetooth is the connect permission
        (screen.findViewById<ViewGroup>(cz.dorvezo.gui.R.id.bluetooth).getChildAt(1) as Button).performClick()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun locationAlertFollowsTheEnginesSearchForTheLocation() {
        // The app is provisioned first; the alert activity is then started on its own with the
        // fetching action.
        AppStart.startProvisioned(AppStart.PROVISIONING)
        // as the app interface opens it for the engine (NativeSoftphoneGuiAndroidSoftphoneAppInterface, not in the build yet)
        val alert = AppStart.controller(Intent(AppStart.app, LocationAlertActivity::class.java).setAction(LocationAlertActivity.SHOW_FETCHING))
        assertNotNull(shows(ShadowDialog.getLatestDialog().window!!.decorView, "Fetching your location…"))

        // Each new intent replaces the dialog: here it becomes the not-found alert, whose positive
        // button reads "Grant".
        alert.newIntent(Intent(LocationAlertActivity.SHOW_NOT_FOUND))
        val notFound = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Grant", notFound.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())

        alert.newIntent(Intent(LocationAlertActivity.DISMISS_DIALOG))
        // The dismiss action finishes the activity.
        assertTrue(alert.get().isFinishing)
    }
}
