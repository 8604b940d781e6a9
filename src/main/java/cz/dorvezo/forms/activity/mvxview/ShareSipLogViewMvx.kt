package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.net.Uri
import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.util.saveDeviceLog

/**
 * The dialogs of passing on a log: asking for a description or a file name, progress and results.
 */
interface ShareSipLogViewMvx : ObservableViewMvx<ShareSipLogViewMvx.Listener> {
    interface Listener {
        fun onPostLogSelected(description: String)
        fun onSaveLogSelected(fileName: String)
        fun onDismiss()
    }

    /**
     * Each state is one dialog. Saving carries the proposed file name, SaveDone the path written
     * to, and SaveError as built below carries the file name.
     */
    sealed class LogShareState {
        object Posting : LogShareState()
        class Saving(val fileName: String) : LogShareState()
        object PostDone : LogShareState()
        class SaveDone(val filePath: String) : LogShareState()
        object PostError : LogShareState()
        class SaveError(val filePath: String) : LogShareState()
        class PermissionError(val fileName: String) : LogShareState()
        class Progress(val title: String) : LogShareState()
    }

    fun showDialog(context: Context, state: LogShareState)
}

/**
 * Saves the log at [uri] as [fileName] to the app's storage.
 *
 * @return where it went, or the error
 */
fun createLogShareState(uri: Uri, fileName: String): ShareSipLogViewMvx.LogShareState =
    saveDeviceLog(uri, fileName)?.let { ShareSipLogViewMvx.LogShareState.SaveDone(it) }
        ?: ShareSipLogViewMvx.LogShareState.SaveError(fileName)
