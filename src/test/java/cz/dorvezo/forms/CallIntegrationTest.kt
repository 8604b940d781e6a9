package cz.dorvezo.forms

import android.Manifest
import android.app.Activity
import android.content.Intent
import cz.dorvezo.forms.FormsTestApp.tap
import cz.dorvezo.forms.activity.CallIntegrationActivity
import cz.dorvezo.forms.activity.CallIntegrationWizardActivity
import cz.dorvezo.libsoftphone.Instance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/forms/FormsTestManifest.xml")
class CallIntegrationTest {

    @Test
    fun modeIsStoredForTheEngineAndManagedModeWaitsForTheWizardOfWhatIsMissing() {
        FormsTestApp.start()
        val screen = FormsTestApp.open(CallIntegrationActivity::class.java,
            Intent().putExtra("FORM_NAME", "callIntegration").putExtra("LABEL", "@call_integration_title"))
        screen.get().tap("Best effort")
        screen.pause()
        assertEquals("bestEffort", Instance.preferences.callIntegrationMode.get())

        // the system-managed mode needs permissions and a calling account first: the wizard asks for them
        screen.resume()
        screen.get().tap("Managed by the system")
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(CallIntegrationWizardActivity::class.java.name, request.intent.component!!.className)
        screen.pause()
        assertEquals("bestEffort", Instance.preferences.callIntegrationMode.get())

        // the wizard starts at the first step whose requirement isn't met: the phone permissions are granted
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        val wizard = FormsTestApp.open(request.intent).get()
        fun shows(text: String) = FormsTestApp.find(wizard.window.decorView) {
            it is android.widget.TextView && it.text.toString() == text
        }
        assertNull(shows("Phone"))
        assertNotNull(shows("Calling account"))

        // leaving the wizard unfinished keeps the mode the user had
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        screen.resume().pause()
        assertEquals("bestEffort", Instance.preferences.callIntegrationMode.get())
    }
}
