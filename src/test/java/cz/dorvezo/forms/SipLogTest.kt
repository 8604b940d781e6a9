/*
 * Opens the SIP log screen from settings and checks that the list shows one row per line of the
 * engine's log. It then shares the log and follows the chooser's intent to a content URI whose
 * stream holds exactly that log, with the app's save-log intent offered first.
 */
package cz.dorvezo.forms

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.forms.Settings.open
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.util.ShareLogOption
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SIP log screen of the settings: the engine's log, shared with the app's save option. */
@RunWith(RobolectricTestRunner::class)
class SipLogTest {

    @Test
    fun sipLogShowsTheEngineLogAndSharesItWithTheAppsSaveOption() {
        val screen = Settings.open().open("SIP log").get()
        val log = Instance.Log.get()
        val lines = screen.findViewById<RecyclerView>(R.id.log_list)
        // The list fills asynchronously, so the test idles until it has rows.
        AppStart.idleUntil { (lines.adapter?.itemCount ?: 0) > 0 }
        // The row count is the number of pieces the log splits into at "\n".
        assertEquals(log.split("\n").size, lines.adapter!!.itemCount)

        shadowOf(screen).clickMenuItem(R.id.menu_share)
        // Sharing starts its activity asynchronously.
        AppStart.idleUntil { shadowOf(AppStart.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(AppStart.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared URI is in the intent the chooser wraps, not in the chooser itself.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(log, AppStart.app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        // Exactly one initial intent is offered next to the chooser's targets.
        val save = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(ShareLogOption.ACTION_SAVE_LOG, save.action)
    }
}
