package cz.dorvezo.forms

import android.Manifest
import android.content.Context
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.FormsTestApp.tap
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.util.Permissions
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * From the app's start: a provisioned app opens at home, whose settings show the form of the theme; a
 * preference changed there is what the engine reads.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsFormTest {

    @Test
    fun settingsOpenFromHomeAndTheEngineReadsBackAChangedPreference() {
        val app = AppStart.app
        File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").writeText(
            """<provisioning><provCode>demo</provCode><account id="work"><username>alice</username></account></provisioning>""")
        File(app.getDir("data", Context.MODE_PRIVATE), "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, *Permissions.PHONE.permissionStrings)
        val home = AppStart.start() as HomeActivity

        shadowOf(home).clickMenuItem(R.id.settings)
        val settings = FormsTestApp.open(shadowOf(app).nextStartedActivity).get()
        assertEquals("Settings", settings.title)
        settings.tap("Preferences")
        val preferences = FormsTestApp.open(shadowOf(settings).nextStartedActivity)
        assertEquals("Preferences", preferences.get().title)

        preferences.get().tap("Keep awake")
        preferences.get().tap("SIP traffic logging")
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView as ListView).performItemClick(0)
        EngineTestApp.idle()
        preferences.pause()

        assertEquals("keepAwake", GuiContext.instance().incomingCallsMode.get())
        assertTrue(Instance.preferences.trafficLogging.get())
    }
}
