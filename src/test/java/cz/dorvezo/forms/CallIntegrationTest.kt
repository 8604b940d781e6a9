package cz.dorvezo.forms

import android.app.Activity
import android.widget.TextView
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.forms.Settings.open
import cz.dorvezo.forms.Settings.tap
import cz.dorvezo.forms.activity.CallIntegrationWizardActivity
import cz.dorvezo.libsoftphone.Instance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallIntegrationTest {

    @Test
    fun modeIsStoredForTheEngineAndManagedModeWaitsForTheWizardOfWhatIsMissing() {
        val screen = Settings.open().open("Call integration")
        screen.get().tap("Best effort")
        // The choice is stored when the screen pauses.
        screen.pause()
        assertEquals("bestEffort", Instance.preferences.callIntegrationMode.get())

        // the system-managed mode needs permissions and a calling account first: the wizard asks for them
        screen.resume()
        screen.get().tap("Managed by the system")
        // Managed mode opens the wizard for a result instead of being stored.
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(CallIntegrationWizardActivity::class.java.name, request.intent.component!!.className)
        screen.pause()
        // While the wizard is open, the mode stays as it was.
        assertEquals("bestEffort", Instance.preferences.callIntegrationMode.get())

        // the wizard starts at the first step whose requirement isn't met: the app has the phone permissions
        val wizard = AppStart.launch(request.intent).also { AppStart.idle() }
        fun shows(text: String) = Settings.find(wizard.window.decorView) { it is TextView && it.text.toString() == text }
        assertNull(shows("Phone"))
        assertNotNull(shows("Calling account"))

        // leaving the wizard unfinished keeps the mode the user had
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Another resume/pause cycle stores the screen's state again. It must still be bestEffort.
        screen.resume().pause()
        assertEquals("bestEffort", Instance.preferences.callIntegrationMode.get())
    }
}
