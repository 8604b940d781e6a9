package cz.dorvezo.forms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.forms.activity.SipLogActivity
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvxImpl
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.util.SaveLog
import cz.dorvezo.util.ShareLogOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The log screen's view and presenters in a plain host: under Robolectric a progress bar can't be drawn in the
 * app's themed activities (their resources load the framework's drawable classes from outside the sandbox).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/forms/FormsTestManifest.xml")
class SipLogTest {

    class Host : AppCompatActivity() {
        lateinit var view: SipLogViewMvxImpl
        lateinit var presenter: LogPresenter

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            view = SipLogViewMvxImpl(layoutInflater)
            setContentView(view.rootView)
            presenter = LogPresenter(this, SipLogActivity.SipLogProvider())
            presenter.logs.observe(this) { logs -> logs.firstOrNull()?.let { view.showLogs(it) } }
            presenter.loadLogs()
        }
    }

    @Test
    fun sipLogShowsTheEngineLogAndSharesItWithTheAppsSaveOption() {
        FormsTestApp.start()
        val log = Instance.Log.get()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val lines = host.findViewById<RecyclerView>(R.id.log_list)
        FormsTestApp.await { lines.adapter!!.itemCount > 0 }
        assertEquals(log.split("\n").size, lines.adapter!!.itemCount)

        assertTrue(host.presenter.shareLogs(host, listOf(SaveLog)))
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val app = RuntimeEnvironment.getApplication()
        assertEquals(log, app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        val save = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(ShareLogOption.ACTION_SAVE_LOG, save.action)
    }
}
