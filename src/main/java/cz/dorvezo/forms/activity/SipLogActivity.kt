/*
 * Shows the engine's SIP log. LogPresenter loads it through SipLogProvider, and this activity
 * observes the presenter's progress and logs and passes them to SipLogViewMvxImpl. The menu shares
 * the log through the presenter with the SaveLog option, or refreshes it. Cancelling in the view
 * stops the load.
 */
package cz.dorvezo.forms.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvx
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvxImpl
import cz.dorvezo.gui.R
import cz.dorvezo.util.SaveLog
import cz.dorvezo.util.clearDeviceLog
import cz.dorvezo.util.collectSipLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the SIP log of the engine and shares it.
 */
class SipLogActivity : Activity(), SipLogViewMvx.Listener {
    private lateinit var presenter: LogPresenter
    private lateinit var viewMvx: SipLogViewMvxImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewMvx = SipLogViewMvxImpl(layoutInflater)
        viewMvx.registerListener(this)
        setContentView(viewMvx.rootView)

        presenter = LogPresenter(this, SipLogProvider())
        presenter.getLoadingProgress().observe(this) { viewMvx.showLoadingProgress(it) }
        // SipLogProvider returns a one-element list, so only the first entry is shown; an empty
        // list shows nothing.
        presenter.logs.observe(this) { logs -> logs.firstOrNull()?.let { viewMvx.showLogs(it) } }
        // Loading starts only after both observers are attached.
        presenter.loadLogs()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, R.id.menu_clear, Menu.NONE, R.string.clear)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_share -> presenter.shareLogs(this, listOf(SaveLog))
            R.id.menu_clear -> presenter.refreshLogs()
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the share and clear items as handled; any other item goes to the
        // superclass.
        return true
    }

    override fun onCancel() {
        presenter.cancelLoadLogs()
    }

    /** the engine's SIP log */
    class SipLogProvider : LogPresenter.LogProvider {
        override suspend fun provideLogs(): List<LogPresenter.LogProvider.LogData> =
            withContext(Dispatchers.Default) { listOf(LogPresenter.LogProvider.LogData.Sip(collectSipLog())) }

        override fun clearLogs() {
            clearDeviceLog()
        }
    }
}
