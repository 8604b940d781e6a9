/*
 * Takes a log URI from the intent data and, depending on the intent action, opens a dialog to save
 * the log under a file name or to post it with a description. The user's choice comes back through
 * the Listener methods, which pass it to the presenter. A missing URI, an unknown action, a
 * missing upload address or a dismissal finishes the activity.
 */
package cz.dorvezo.forms.activity

import android.net.Uri
import android.os.Bundle
import cz.dorvezo.forms.activity.mvxview.ShareSipLogPresenter
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvx
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvxImpl
import cz.dorvezo.util.ShareLogOption

/**
 * Passes on a shared log ([ShareLogOption]): saves it to a file the user names, or posts it with
 * a description to the address of the intent.
 */
class ShareSipLogActivity : Activity(), ShareSipLogViewMvx.Listener {
    private lateinit var presenter: ShareSipLogPresenter
    private lateinit var viewMvx: ShareSipLogViewMvxImpl
    private lateinit var logUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        // Without a log URI there is nothing to share; returning here leaves the lateinit fields
        // unset and registers no listener.
        if (uri == null) {
            finish()
            return
        }
        logUri = uri
        presenter = ShareSipLogPresenter(this)
        viewMvx = ShareSipLogViewMvxImpl()
        viewMvx.registerListener(this)
        // Each later state the presenter publishes, such as progress or a result, is shown as the
        // dialog in place of the current one.
        presenter.losShareState.observe(this) { viewMvx.showDialog(this, it) }

        // The first dialog is picked from the action only on a fresh start; on recreation, only
        // what the presenter's state delivers is shown.
        if (savedInstanceState == null) {
            when (intent.action) {
                ShareLogOption.ACTION_SAVE_LOG ->
                    viewMvx.showDialog(this, ShareSipLogViewMvx.LogShareState.Saving(presenter.generateDefaultFileName()))
                ShareLogOption.ACTION_REPORT_LOG ->
                    viewMvx.showDialog(this, ShareSipLogViewMvx.LogShareState.Posting)
                else -> finish()
            }
        }
    }

    override fun onSaveLogSelected(fileName: String) {
        presenter.saveLog(logUri, fileName)
    }

    override fun onPostLogSelected(description: String) {
        // Posting needs the upload address from the extra; without it the activity simply
        // finishes.
        val uploadUri = intent.getStringExtra(ShareLogOption.EXTRA_LOG_UPLOAD_URI)
        if (uploadUri == null) {
            finish()
            return
        }
        presenter.postLog(uploadUri, logUri, description)
    }

    override fun onDismiss() {
        finish()
    }
}
