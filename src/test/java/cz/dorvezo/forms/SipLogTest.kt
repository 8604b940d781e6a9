/*
 * Checks the SIP log screen and the SIP log broadcast against the engine's log text from
 * `Instance.Log`. The first test waits for the log list to load, then shares the log and reads the
 * shared stream back through the content resolver. The second test provisions with traffic logging
 * and sends the broadcast once for each of two target files.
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The SIP log screen of the settings: the engine's log, shared with the app's save option. */
@RunWith(RobolectricTestRunner::class)
class SipLogTest {

    @Test
    fun sipLogShowsTheEngineLogAndSharesItWithTheAppsSaveOption() {
        val screen = Settings.open().open("SIP log").get()
        val log = Instance.Log.get()
        val lines = screen.findViewById<RecyclerView>(R.id.log_list)
        // The list loads asynchronously; `itemCount` counts as 0 while the adapter is still null,
        // so the wait covers both.
        AppStart.idleUntil { (lines.adapter?.itemCount ?: 0) > 0 }
        // One row per newline-separated line: a three-line log gives three rows.
        assertEquals(log.split("\n").size, lines.adapter!!.itemCount)

        shadowOf(screen).clickMenuItem(R.id.menu_share)
        // The share intent is started only after background work, so the test waits on the app's
        // started-activity queue; peek leaves the intent for the next line.
        AppStart.idleUntil { shadowOf(AppStart.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(AppStart.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose stream URI must read back as exactly the log
        // text.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(log, AppStart.app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        // `single` fails unless exactly one extra intent is offered besides the chooser's targets.
        val save = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(ShareLogOption.ACTION_SAVE_LOG, save.action)
    }

    @Test
    fun withTrafficLoggingTheSendSipLogBroadcastWritesTheLogToAFileOfTheAppsFilesFolder() {
        AppStart.startProvisioned("""<provisioning><provCode>demo</provCode><trafficLogging>1</trafficLogging>
            <account id="work"><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        fun send(file: File) {
            // The action is the package name plus a fixed suffix, and the target path goes in
            // `file_path`; idling lets the receiver finish writing.
            AppStart.app.sendBroadcast(Intent(AppStart.app.packageName + ".SEND_SIP_LOG_TO_ADC").putExtra("file_path", file.path))
            AppStart.idle()
        }
        val log = File(AppStart.app.getExternalFilesDir(null), "sip.log")
        send(log)
        // Checked with `startsWith`, not equality, because the engine's log can grow after the
        // file was written.
        assertTrue(log.readText().isNotEmpty() && Instance.Log.get().startsWith(log.readText()))

        // a file outside that folder, as one of the app's own, is not written
        val own = File(AppStart.app.filesDir, "sip.log")
        send(own)
        // The file must not even be created.
        assertFalse(own.exists())
    }
}
