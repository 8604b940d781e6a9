package cz.dorvezo.util

import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.R

/**
 * A way of the app's own to pass on a log file, offered beside the other apps when sharing it.
 * Each is an intent of the app with the log's uri, for the app's log screen to act on.
 */
sealed class ShareLogOption(private val action: String, private val label: Int) {

    open fun getLabeledIntent(uri: Uri): LabeledIntent {
        // setPackage keeps the intent within this app, and the read grant lets its handler open
        // the log's uri.
        val intent = Intent(action)
            .setPackage(AndroidUtil.getApplicationId())
            .setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The label is looked up as a string resource in this app's package.
        return LabeledIntent(intent, AndroidUtil.getApplicationId(), label, 0)
    }

    companion object {
        const val ACTION_SAVE_LOG = "cz.dorvezo.gui.ACTION_SAVE_LOG"
        const val ACTION_REPORT_LOG = "cz.dorvezo.gui.ACTION_REPORT_LOG"
        const val EXTRA_LOG_UPLOAD_URI = "cz.dorvezo.gui.EXTRA_LOG_UPLOAD_URI"
    }
}

/** Saves the log to a file the user names. */
object SaveLog : ShareLogOption(ShareLogOption.ACTION_SAVE_LOG, R.string.share_log_save)

/** Sends the log to the provider: posted to [logUploadUri] when there is one. */
class ReportLog(val logUploadUri: String?) : ShareLogOption(ShareLogOption.ACTION_REPORT_LOG, R.string.share_log_report) {
    /**
     * The extra is put even when logUploadUri is null, so the receiver finds the key with a null
     * value.
     */
    override fun getLabeledIntent(uri: Uri): LabeledIntent =
        super.getLabeledIntent(uri).also { it.putExtra(ShareLogOption.EXTRA_LOG_UPLOAD_URI, logUploadUri) }
}
