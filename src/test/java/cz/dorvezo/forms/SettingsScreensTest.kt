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
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.FormsTestApp.tap
import cz.dorvezo.forms.activity.LocationAlertActivity
import cz.dorvezo.forms.activity.PermissionActivity
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.support.Listeners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/forms/FormsTestManifest.xml")
class SettingsScreensTest {

    private fun shows(view: View, text: String) = FormsTestApp.find(view) { it is TextView && it.text.toString() == text }

    @Test
    fun settingsOpenTheFormOfTheThemeWhosePreferencesTheEngineReads() {
        FormsTestApp.start()
        // as the settings command of the home screen opens them
        val settings = FormsTestApp.open(PreferencesActivity::class.java, Intent().putExtra("FORM_NAME", "settings")
            .putExtra("LABEL", cz.dorvezo.gui.R.string.settings.toString())).get()
        assertEquals("Settings", settings.title)
        settings.tap("Preferences")
        val preferences = FormsTestApp.open(shadowOf(settings).nextStartedActivity)
        assertEquals("Preferences", preferences.get().title)

        preferences.get().tap("Keep awake")
        preferences.get().tap("SIP traffic logging")
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        EngineTestApp.idle()
        preferences.pause()
        assertEquals("keepAwake", GuiContext.instance().incomingCallsMode.get())
        assertTrue(Instance.preferences.trafficLogging.get())
    }

    @Test
    fun addOnsSendATestPushThatTheEngineDelivers() {
        FormsTestApp.start()
        val pushes = mutableListOf<Any>()
        EngineTestApp.register(Listeners.OnPushMessageArrived { pushes += it })
        val addons = FormsTestApp.open(PreferencesActivity::class.java,
            Intent().putExtra("FORM_NAME", "addons").putExtra("LABEL", "@addons")).get()
        assertNotNull(shows(addons.window.decorView, "Work"))
        addons.tap("Test now")
        assertEquals(1, pushes.size)
    }

    @Test
    fun contactSourcesAreStoredInTheirOrderAndOpenTheirForm() {
        FormsTestApp.start()
        val preferences = FormsTestApp.open(PreferencesActivity::class.java, Intent().putExtra("FORM_NAME", "preferences")).get()
        fun check(source: String) =
            (shows(preferences.window.decorView, source)!!.parent.parent as View).findViewById<CheckBox>(cz.dorvezo.gui.R.id.draggable_enabled).performClick()
        check("Address book")
        EngineTestApp.idle()
        check("Google")
        EngineTestApp.idle()
        assertEquals("addressBook,google", Instance.preferences.Key<String>("contactSources").get())

        preferences.tap("Address book")
        val source = FormsTestApp.open(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).get()
        assertEquals("Address book", source.title)
        assertNotNull(shows(source.window.decorView, "Contacts"))
    }

    @Test
    fun permissionsScreenAsksForAMissingPermissionAndShowsItGranted() {
        FormsTestApp.start()
        val screen = FormsTestApp.open(PermissionActivity::class.java).get()
        val camera = (screen.findViewById<ViewGroup>(cz.dorvezo.gui.R.id.camera)).getChildAt(1) as Button
        assertEquals("Grant", camera.text.toString())
        camera.performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Granted", camera.text.toString())
    }

    @Test
    fun locationAlertFollowsTheEnginesSearchForTheLocation() {
        FormsTestApp.start()
        val alert = FormsTestApp.open(LocationAlertActivity::class.java, Intent(LocationAlertActivity.SHOW_FETCHING))
        assertNotNull(shows(ShadowDialog.getLatestDialog().window!!.decorView, "Fetching your location…"))

        alert.newIntent(Intent(LocationAlertActivity.SHOW_NOT_FOUND))
        val notFound = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Grant", notFound.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())

        alert.newIntent(Intent(LocationAlertActivity.DISMISS_DIALOG))
        assertTrue(alert.get().isFinishing)
    }
}
